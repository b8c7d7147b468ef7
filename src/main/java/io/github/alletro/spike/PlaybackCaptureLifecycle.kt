package io.github.alletro.spike

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The UID must be positive. The result is an exclude rule, then an include rule, for the same UID.
 */
internal fun playbackUidRules(navigationUid: Int): List<PlaybackUidRule> {
  require(navigationUid > 0) { "navigation UID must identify an installed application" }
  return listOf(
    PlaybackUidRule(uid = navigationUid, exclude = true),
    PlaybackUidRule(uid = navigationUid, exclude = false),
  )
}

/**
 * Media and navigation captured apart (shell uid): one loop-back audio policy per rule of
 * [playbackUidRules], media playback without the map app's UID, then only the map app's playback,
 * each read as 48 kHz stereo PCM16 into a pipe. The hidden audio-policy API is reached by reflection.
 * A step the platform refuses rolls back what the start already holds, newest first, and the start
 * answers null, so the caller captures both together.
 */
internal class SplitPlaybackCapture(private val context: Context) {
    private var current: PlaybackCaptureCleanup? = null

    /** Reading ends of the media pipe, then the navigation pipe; null where the platform refuses. */
    @Synchronized fun start(owner: IBinder, navigationUid: Int): Array<ParcelFileDescriptor>? {
        stop()
        val cleanup = PlaybackCaptureCleanup()
        val readers = ArrayList<ParcelFileDescriptor>()
        return try {
            for (rule in playbackUidRules(navigationUid)) readers += capture(rule, cleanup)
            // A dead owner ends only the capture it started.
            val death = IBinder.DeathRecipient { cleanup.close() }
            owner.linkToDeath(death, 0)
            cleanup.own { owner.unlinkToDeath(death, 0) }
            current = cleanup
            readers.toTypedArray()
        } catch (failure: Exception) {
            cleanup.close()
            readers.forEach { runCatching { it.close() } }
            Log.i("AlleTro", "CARUI-AUDIO: split capture refused: ${failure.cause?.message ?: failure.message}")
            null
        }
    }

    @Synchronized fun stop() {
        current?.close()
        current = null
    }

    private fun capture(rule: PlaybackUidRule, cleanup: PlaybackCaptureCleanup): ParcelFileDescriptor {
        val rules = Class.forName("android.media.audiopolicy.AudioMixingRule\$Builder").getConstructor().newInstance()
        val add = rules.javaClass.getMethod("addMixRule", Int::class.javaPrimitiveType, Any::class.java)
        if (rule.exclude) {
            add.invoke(rules, RULE_MATCH_ATTRIBUTE_USAGE, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            rules.javaClass.getMethod("excludeMixRule", Int::class.javaPrimitiveType, Any::class.java).invoke(rules, RULE_MATCH_UID, rule.uid)
        } else {
            add.invoke(rules, RULE_MATCH_UID, rule.uid)
        }
        val mixingRule = rules.javaClass.getMethod("build").invoke(rules)
        val mixes = Class.forName("android.media.audiopolicy.AudioMix\$Builder").getConstructor(mixingRule.javaClass).newInstance(mixingRule)
        val format = AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()
        mixes.javaClass.getMethod("setFormat", AudioFormat::class.java).invoke(mixes, format)
        mixes.javaClass.getMethod("setRouteFlags", Int::class.javaPrimitiveType).invoke(mixes, ROUTE_FLAG_LOOP_BACK)
        val mix = mixes.javaClass.getMethod("build").invoke(mixes)
        val policies = Class.forName("android.media.audiopolicy.AudioPolicy\$Builder").getConstructor(Context::class.java).newInstance(context)
        policies.javaClass.getMethod("addMix", mix.javaClass).invoke(policies, mix)
        val policy = policies.javaClass.getMethod("build").invoke(policies)
        val audio = checkNotNull(context.getSystemService(AudioManager::class.java)) { "no AudioManager" }
        val registered = AudioManager::class.java.getMethod("registerAudioPolicy", policy.javaClass).invoke(audio, policy)
        check(registered == 0) { "registerAudioPolicy=$registered" }
        cleanup.own { AudioManager::class.java.getMethod("unregisterAudioPolicy", policy.javaClass).invoke(audio, policy) }
        val record = checkNotNull(policy.javaClass.getMethod("createAudioRecordSink", mix.javaClass).invoke(policy, mix) as AudioRecord?) { "no record sink" }
        cleanup.own { record.release() }
        record.startRecording()
        cleanup.own { record.stop() }
        check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "not recording" }
        val pipe = ParcelFileDescriptor.createPipe()
        cleanup.own { pipe[1].close() }
        val live = AtomicBoolean(true)
        cleanup.own { live.set(false) }
        thread(name = "alletro-split-capture-${if (rule.exclude) "media" else "nav"}", isDaemon = true) {
            val pcm = ByteArray(PCM_BYTES)
            // Ends when the capture is stopped or the reader closes its end of the pipe.
            runCatching {
                val output = FileOutputStream(pipe[1].fileDescriptor)
                while (live.get()) {
                    val read = record.read(pcm, 0, pcm.size)
                    if (read <= 0) break
                    output.write(pcm, 0, read)
                }
            }
        }
        return pipe[0]
    }

    private companion object {
        const val RATE = 48_000
        // 20 ms of 48 kHz stereo PCM16
        const val PCM_BYTES = 3_840
        // AudioMixingRule.RULE_MATCH_ATTRIBUTE_USAGE, RULE_MATCH_UID; AudioMix.ROUTE_FLAG_LOOP_BACK
        const val RULE_MATCH_ATTRIBUTE_USAGE = 1
        const val RULE_MATCH_UID = 4
        const val ROUTE_FLAG_LOOP_BACK = 2
    }
}
