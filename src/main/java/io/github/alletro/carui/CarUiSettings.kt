/*
 * Keeps car UI preferences as Compose snapshot state backed by SharedPreferences. init must run
 * first, because prefs stays null until then. Before init, updaters change only in-memory state
 * and mapButtonPosition returns null. Each updater sets the state first and then writes
 * asynchronously with apply. carNight is held only in memory and is never saved.
 */
package io.github.alletro.carui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot

object CarUiSettings {
    private const val PREFS = "car_ui_settings"
    /**
     * Null until init; it also works as the run-once guard.
     */
    private var prefs: SharedPreferences? = null

    var defaultMap by mutableStateOf(MapProvider.AMAP)
        private set
    var defaultMusicPackage by mutableStateOf("")
        private set
    var autoPlayOnConnect by mutableStateOf(false)
        private set
    var themeMode by mutableStateOf(CarThemeMode.AUTO)
        private set
    var wallpaper by mutableStateOf(CarWallpaper.GUANGYING)
        private set

    /**
     * Null means no night report has arrived yet.
     */
    var carNight by mutableStateOf<Boolean?>(null)
        private set

    fun init(context: Context) {
        // Repeated init calls are ignored, so state already changed in memory is not reloaded from
        // disk.
        if (prefs != null) return
        val p = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        defaultMap = MapApps.fromId(p.getString("default_map", MapProvider.AMAP.id))
        defaultMusicPackage = p.getString("default_music", "") ?: ""
        autoPlayOnConnect = p.getBoolean("auto_play", false)
        // An unknown stored name makes valueOf throw; runCatching falls back to AUTO, and it also
        // catches a null hitting the !!.
        themeMode = runCatching {
            CarThemeMode.valueOf(p.getString("theme_mode", "AUTO")!!)
        }.getOrDefault(CarThemeMode.AUTO)
        wallpaper = CarWallpapers.fromId(
            p.getString("wallpaper", CarWallpaper.GUANGYING.id)
        )
    }

    fun onCarNight(night: Boolean) {
        carNight = night
    }

    internal fun mapButtonPosition(): MapButtonPosition? = prefs?.let {
        // Both keys must exist, so a saved position of (0, 0) is still told apart from no saved
        // position.
        if (it.contains("map_buttons_x") && it.contains("map_buttons_y")) {
            MapButtonPosition(
                it.getFloat("map_buttons_x", 0f),
                it.getFloat("map_buttons_y", 0f)
            )
        } else {
            null
        }
    }

    internal fun saveMapButtonPosition(position: MapButtonPosition) {
        // Before init the safe calls drop the write silently.
        prefs?.edit()
            ?.putFloat("map_buttons_x", position.x)
            ?.putFloat("map_buttons_y", position.y)
            ?.apply()
    }

    fun updateAutoPlayOnConnect(value: Boolean) {
        autoPlayOnConnect = value
        prefs?.edit()?.putBoolean("auto_play", value)?.apply()
    }

    fun updateDefaultMap(provider: MapProvider) {
        defaultMap = provider
        // Only this updater pushes the state change to observers at once, instead of waiting for
        // the next global snapshot notification.
        Snapshot.sendApplyNotifications()
        prefs?.edit()?.putString("default_map", provider.id)?.apply()
    }

    fun updateDefaultMusicPackage(packageName: String) {
        defaultMusicPackage = packageName
        prefs?.edit()?.putString("default_music", packageName)?.apply()
    }

    fun updateThemeMode(mode: CarThemeMode) {
        themeMode = mode
        prefs?.edit()?.putString("theme_mode", mode.name)?.apply()
    }

    fun updateWallpaper(wallpaper: CarWallpaper) {
        this.wallpaper = wallpaper
        prefs?.edit()?.putString("wallpaper", wallpaper.id)?.apply()
    }
}
