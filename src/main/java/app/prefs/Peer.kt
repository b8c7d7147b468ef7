package app.prefs

/** SettingsStore.carListHolder 的持有对象；目前没有读取方。 */
class Peer
