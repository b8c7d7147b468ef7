package app.prefs

/** 主题模式：存于设置 app_theme_mode（value），title 是界面上的名称。 */
enum class ThemeMode(val value: String, val title: String) {
    System("system", "跟随系统"),
    Light("light", "HyperOS 风格浅色"),
    Dark("dark", "深色"),
}
