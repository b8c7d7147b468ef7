/*
 * Captures device playback audio as 48 kHz stereo 16-bit PCM from the remote submix source and
 * streams it to a caller through a pipe. start builds the recorder, raises the music stream volume
 * through CaptureVolume, links a death recipient to the caller's binder, and hands back the read
 * end while a daemon thread copies recorded bytes into the write end. Every five seconds the
 * thread asks CaptureVolume to inspect the route, passing whether all audio since the last check
 * was zero. stop, the binder death, or a failed read or write tears the session down, and the
 * monitor on ShellPlaybackAudio serialises start, stop and the thread's final cleanup.
 */
package io.github.alletro.spike

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class ShellPlaybackAudio {
    /**
     * The capture thread writes this outside the lock, so it is volatile to keep readers current.
     */
    @Volatile
    var status: String = "stopped"
        private set
    /**
     * Holds at most one live capture and is null when idle; it is only changed while holding this
     * object's monitor.
     */
    private var session: Session? = null

    /**
     * Returns the pipe's read end, or null after releasing whatever was built so far and recording
     * the failure in status.
     */
    @Synchronized fun start(context: Context, owner: IBinder): ParcelFileDescriptor? {
        stop()
        var record: AudioRecord? = null
        var volume: CaptureVolume? = null
        var pipe: Array<ParcelFileDescriptor>? = null
        return try {
            val format = AudioFormat.Builder().setSampleRate(48_000).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build()
            val builder = AudioRecord.Builder().setAudioSource(STABLE_ROUTE_SOURCE).setAudioFormat(format)
                .setBufferSizeInBytes(PCM_BYTES * 10)
            AudioRecord.Builder::class.java.getMethod("setContext", Context::class.java).invoke(builder, PlaybackAudioContext(context))
            record = builder.build()
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("AudioRecord not initialized")
            }
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException("not recording")
            }
            volume = CaptureVolume(context)
            val volumeState = volume.acquire()
            Log.i("AlleTro", "CARUI-AUDIO: $volumeState")
            pipe = ParcelFileDescriptor.createPipe()
            // The Session is built before linking so that stop can later unlink this same
            // recipient.
            val death = IBinder.DeathRecipient { stop() }
            val active = Session(record, pipe[1], owner, death, volume)
            // If linking throws, session is still unassigned, so the catch block closes both pipe
            // ends and releases the recorder and volume.
            owner.linkToDeath(death, 0)
            session = active
            status = "capturing ${RATE}Hz stereo PCM16; $volumeState"
            Thread(PlaybackTask(active, this, record), "alletro-playback-capture").apply { isDaemon = true }.start()
            pipe[0]
        } catch (failure: Exception) {
            volume?.let { runCatching { it.release() } }
            record?.release()
            pipe?.forEach { descriptor -> runCatching { descriptor.close() } }
            status = "capture failed: ${failure.cause?.message ?: failure.message}"
            null
        }
    }

    /**
     * Clears session first so the capture thread's final identity check fails and it does not call
     * stop again. Each step runs in runCatching so one failure cannot skip the rest, and volume is
     * restored before the recorder stops.
     */
    @Synchronized fun stop() {
        val active = session ?: return
        session = null
        active.live.set(false)
        runCatching { active.volume.release() }
        runCatching { active.record.stop() }
        runCatching { active.output.close() }
        runCatching { active.record.release() }
        runCatching { active.owner.unlinkToDeath(active.death, 0) }
        status = "stopped"
    }

    /**
     * live is shared between stop and the capture thread, which checks it before each read.
     */
    class Session(
        val record: AudioRecord,
        val output: ParcelFileDescriptor,
        val owner: IBinder,
        val death: IBinder.DeathRecipient,
        val volume: CaptureVolume,
    ) {
        val live = AtomicBoolean(true)
    }

    /**
     * Raises the music stream to its maximum only while that stream is routed solely to the remote
     * submix, and restores it on release.
     */
    class CaptureVolume(context: Context) {
        private val audio = AudioManager::class.java.getDeclaredConstructor(Context::class.java)
            .apply { isAccessible = true }
            .newInstance(PlaybackAudioContext(context))
        private val devices = AudioManager::class.java.getMethod("getDevicesForStream", Int::class.javaPrimitiveType)
        private var routeLease: PlaybackRouteLease? = null
        /**
         * -1 means the volume was never changed, which release and inspect both test.
         */
        private var original = -1
        private var maximum = -1
        private var routeAttempted = false
        private var released = false

        /**
         * Exact equality means a route that also includes other devices does not count.
         */
        private fun isCaptureRoute() =
            (devices.invoke(audio, AudioManager.STREAM_MUSIC) as Int) == DEVICE_OUT_REMOTE_SUBMIX

        @Synchronized
        fun acquire(): String {
            if (released) return "capture released"
            // Polls 50 times, 20 ms apart, which gives the route about one second to settle.
            repeat(50) {
                if (isCaptureRoute()) {
                    original = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, maximum, 0)
                    return "remote_submix volume $original → ${audio.getStreamVolume(AudioManager.STREAM_MUSIC)}/$maximum"
                }
                SystemClock.sleep(20)
            }
            return "remote_submix route not exclusive; phone volume unchanged"
        }

        @Synchronized
        fun inspect(silent: Boolean): String {
            if (released) return "capture released"
            val routeValue = devices.invoke(audio, AudioManager.STREAM_MUSIC) as Int
            val active = audio.isMusicActive
            // Tried at most once per instance, and only when the capture is silent while music
            // plays off the submix route. The lease is stored before acquire so release still
            // releases it if acquire throws.
            val routeRecovery = if (silent && active && routeValue != DEVICE_OUT_REMOTE_SUBMIX && !routeAttempted) {
                routeAttempted = true
                runCatching {
                    val lease = PlaybackRouteLease(audio)
                    routeLease = lease
                    lease.acquire()
                }.getOrElse { failure ->
                    "media route recovery failed: ${failure.cause?.message ?: failure.message}"
                }
            } else ""
            // Retries the volume raise later if acquire found no submix route at start.
            if (silent && active && original < 0 && isCaptureRoute()) {
                acquire()
            }
            val route = routeValue.toString(16)
            return "route=0x$route active=$active muted=${audio.isStreamMute(AudioManager.STREAM_MUSIC)} " +
                "volume=${audio.getStreamVolume(AudioManager.STREAM_MUSIC)}/${audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)} " +
                "silent=$silent $routeRecovery"
        }

        @Synchronized
        fun release() {
            if (released) return
            released = true
            try {
                // Restores only if the volume still equals the maximum that was set, so a later
                // change by the user is kept.
                if (original >= 0 && isCaptureRoute() &&
                    audio.getStreamVolume(AudioManager.STREAM_MUSIC) == maximum) {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, original, 0)
                }
            } finally {
                // Runs even when restoring throws, so the route lease is always released.
                routeLease?.let { Log.i("AlleTro", "CARUI-AUDIO: ${it.release()}") }
            }
        }
    }

    companion object {
        // MediaRecorder.AudioSource.REMOTE_SUBMIX
        private const val STABLE_ROUTE_SOURCE = 8
        private const val RATE = 48_000
        private const val PCM_BYTES = 3_840
        // Output device mask reported for the remote submix route
        private const val DEVICE_OUT_REMOTE_SUBMIX = 0x8000

        private fun runCapture(session: Session, audio: ShellPlaybackAudio, record: AudioRecord) {
            try {
                ParcelFileDescriptor.AutoCloseOutputStream(session.output).use { output ->
                    val pcm = ByteArray(PCM_BYTES)
                    // Stays true while every byte read since the last inspection is zero
                    var silentWindow = true
                    var nextVolumeCheck = SystemClock.elapsedRealtime()
                    while (session.live.get()) {
                        val read = record.read(pcm, 0, pcm.size, AudioRecord.READ_BLOCKING)
                        // A zero or negative result ends the loop through the catch block.
                        if (read <= 0) throw IllegalStateException("AudioRecord.read=$read")
                        if (silentWindow) {
                            // Once any nonzero byte appears, the window stays non-silent until the
                            // next inspection resets it.
                            silentWindow = (0 until read).all { pcm[it].toInt() == 0 }
                        }
                        val now = SystemClock.elapsedRealtime()
                        // With the first check time set at start, the first inspection runs about
                        // 5 s in, then every 5 s after that.
                        if (now - nextVolumeCheck >= 5_000) {
                            val volume = runCatching { session.volume.inspect(silentWindow) }
                                .getOrElse { failure ->
                                    "route inspection failed: ${failure.cause?.message ?: failure.message}"
                                }
                            audio.status = "capturing ${RATE}Hz stereo PCM16; $volume"
                            Log.i("AlleTro", "CARUI-AUDIO: $volume")
                            silentWindow = true
                            nextVolumeCheck = now
                        }
                        output.write(pcm, 0, read)
                    }
                }
            } catch (failure: Exception) {
                // After a deliberate stop live is false, so stop's "stopped" status is not
                // overwritten.
                if (session.live.get()) audio.status = "capture failed: ${failure.message}"
            } finally {
                synchronized(audio) {
                    // The identity check stops only this thread's session, not one a newer start
                    // has installed.
                    if (audio.session === session) audio.stop()
                }
            }
        }

        private fun PlaybackTask(session: Session, audio: ShellPlaybackAudio, record: AudioRecord): Runnable =
            Runnable { runCapture(session, audio, record) }
    }
}
