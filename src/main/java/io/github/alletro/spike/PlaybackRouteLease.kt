/*
 * Temporarily routes the media audio strategy to a single remote-submix device through hidden
 * AudioManager methods reached by reflection. acquire picks the first strategy that supports
 * USAGE_MEDIA and records its current preferred devices before installing the new route. release
 * restores that earlier preference, or removes it if there was none. It does this only while the
 * preference still equals what acquire installed.
 */
package io.github.alletro.spike

import android.media.AudioAttributes
import android.media.AudioManager

internal class PlaybackRouteLease(private val audio: AudioManager) {
    private val strategyClass = Class.forName("android.media.audiopolicy.AudioProductStrategy")
    private val deviceClass = Class.forName("android.media.AudioDeviceAttributes")
    private val get = AudioManager::class.java.getMethod("getPreferredDevicesForStrategy", strategyClass)
    private val set = AudioManager::class.java.getMethod("setPreferredDevicesForStrategy", strategyClass, List::class.java)
    private val remove = AudioManager::class.java.getMethod("removePreferredDeviceForStrategy", strategyClass)
    private var strategy: Any? = null
    private var previous: List<Any> = emptyList()
    private var installed: List<Any> = previous
    private var attempted = false

    @Suppress("UNCHECKED_CAST")
    private fun read(selected: Any?): List<Any> =
        (get.invoke(audio, selected) as List<Any>).toList()

    fun acquire(): String {
        // A second call never touches routing, even when the first call found no media strategy.
        if (attempted) return "media route recovery already attempted"
        attempted = true
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()
        val strategies = AudioManager::class.java.getMethod("getAudioProductStrategies")
            .invoke(null) as List<*>
        val supports = strategyClass.getMethod("supportsAudioAttributes", AudioAttributes::class.java)
        val selected = strategies
            .filterNotNull()
            .firstOrNull {
                supports.invoke(it, attributes) == true
            }
            ?: return "media route recovery: no media strategy"
        // 32768: native output device type of the remote submix
        val route = deviceClass.getConstructor(Int::class.javaPrimitiveType, String::class.java)
            .newInstance(32768, "0")
        // Saved before the set call so that release can put it back.
        previous = read(selected)
        installed = listOf(route)
        strategy = selected
        val accepted = set.invoke(audio, selected, installed) == true
        return "media route recovery remote_submix accepted=$accepted previous=$previous"
    }

    fun release(): String {
        val owned = strategy ?: return "media route unchanged"
        // Cleared first, so any later release reports the route as unchanged.
        strategy = null
        // If something else changed the preference since acquire, release leaves it in place and
        // only drops ownership.
        if (read(owned) != installed) {
            return "media route changed externally; preserve current preference"
        }
        val restored = if (previous.isEmpty()) remove.invoke(audio, owned)
        else set.invoke(audio, owned, previous)
        return "media route restored=$restored"
    }
}
