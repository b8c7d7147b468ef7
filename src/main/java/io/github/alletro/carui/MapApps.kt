/*
 * Picks which map app to use from a stored ID and the apps that are installed and enabled.
 * selected combines them and prefers the configured default over the others.
 */
package io.github.alletro.carui

import android.content.Context

object MapApps {
    /**
     * An unknown or null ID falls back to AMAP instead of failing.
     */
    fun fromId(id: String?): MapProvider = MapProvider.entries.firstOrNull { it.id == id } ?: MapProvider.AMAP

    fun installed(context: Context): List<MapProvider> = buildList {
        MapProvider.entries.forEach { provider ->
            if (runCatching { context.packageManager.getApplicationInfo(provider.packageName, 0).enabled }.getOrDefault(false)) add(provider)
        }
    }

    fun resolve(preferred: MapProvider, installed: List<MapProvider>): MapProvider? {
        // Returns null only when the installed list is empty.
        return if (preferred in installed) preferred else installed.firstOrNull()
    }

    fun selected(context: Context): MapProvider? = resolve(CarUiSettings.defaultMap, installed(context))
}
