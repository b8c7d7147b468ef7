/*
 * A function object whose invoke result depends on the kind code fixed at construction. The
 * results include a stable device ID, millisecond clock readings, a new single-thread executor,
 * the bundled CA anchors, the current navigation cue, 32 random bytes, the Bluetooth address, a
 * stored manual MAC, or whether a hardware HEVC Main encoder exists. The probe keeps no state
 * except kind.
 */
package app.iap2

import android.bluetooth.BluetoothAdapter
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.SystemClock
import app.carplay.discovery.BssidMatcher
import app.carplay.discovery.NetworkUtils
import app.navigation.NavigationNotificationHandler
import app.navigation.NavigationState
import app.navigation.NavigationStateEncoder
import app.prefs.SettingsStore
import io.github.alletro.session.SessionManager
import io.github.alletro.spike.NamedThreadFactory
import java.io.IOException
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import shizuku.shell.ShizukuTools

class PlatformProbe(val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> return SettingsStore.getOrCreateStableDeviceId()
            // nanoTime is monotonic, so these milliseconds are only useful for measuring
            // intervals.
            1 -> return System.nanoTime() / 1_000_000L
            // Every call creates a new executor, and the caller must shut it down.
            2 -> return Executors.newSingleThreadExecutor(NamedThreadFactory(4))
            // Same resource and parsing as trustAnchors in MfiCertificateVerifier, rebuilt on
            // every call.
            3 -> return (MfiCertificateVerifier::class.java.getResourceAsStream("/io/github/alletro/iap2/mfi3-accessory-ca.pem") ?: throw IOException("缺少内置 MFi 3 配件 CA")).use { input ->
                CertificateFactory.getInstance("X.509").generateCertificates(input).map { TrustAnchor(it as X509Certificate, null) }.toSet()
            }
            4 -> return Unit
            5 -> { return SessionManager.isNavigationEnabled() }
            // Disabled navigation gives null. Active navigation reads the cached cue at the
            // current elapsedRealtime. Otherwise it uses the current guidance, then the
            // notification cue.
            6 -> return if (!SessionManager.isNavigationEnabled()) null else if (SessionManager.isNavigationActive()) {
                if (SessionManager.isNavigationActive()) NavigationStateEncoder.cache.cues.getCue(SystemClock.elapsedRealtime()) else null
            } else NavigationState.currentGuidance() ?: NavigationNotificationHandler.currentCue()
            // Fresh randomness each call, the same length that verifyChallenge requires of a
            // challenge.
            7 -> return ByteArray(32).also { SecureRandom().nextBytes(it) }
            8 -> return System.nanoTime() / 1_000_000L
            9 -> {
                // A thrown exception or null adapter address becomes null, which falls through to
                // the shell query.
                val internalBssid = NetworkUtils.parseBssid(runCatching { BluetoothAdapter.getDefaultAdapter()?.address }.getOrNull())
                return internalBssid ?: run {
                    ShizukuTools.logCommand("timeout 2 content query --uri content://settings/secure/bluetooth_address")
                    // Bounded by both the shell timeout and a 2000 ms exec limit. The result is
                    // the first BssidMatcher match in the output, or null on failure.
                    ShizukuTools.exec("timeout 2 content query --uri content://settings/secure/bluetooth_address", timeoutMs = 2_000).takeIf { it.isSuccess }?.out?.let(BssidMatcher.pattern::find)?.value
                }
            }
            10 -> return true
            11 -> return SettingsStore.getManualBtMac()
            else -> return runCatching {
                // Every kind outside 0 to 11 lands here. Any exception, including one from a
                // single codec's capabilities, counts as false.
                MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { codec ->
                    codec.isEncoder && codec.isHardwareAccelerated && !codec.isSoftwareOnly && codec.supportedTypes.any { it.startsWith(MediaFormat.MIMETYPE_VIDEO_HEVC) } && runCatching {
                        codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC).let {
                            it.colorFormats.isNotEmpty() && it.profileLevels.any { level -> level.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain }
                        }
                    }.getOrDefault(false)
                }
            }.getOrDefault(false)
        }
    }
}
