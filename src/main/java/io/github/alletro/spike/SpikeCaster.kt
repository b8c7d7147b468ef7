/*
 * Runs a hardware video encoder that takes its input from a Surface and hands each encoded frame
 * to the native core through RustCoreBridge. Each key frame is prefixed with the latest
 * codec-specific data. startEncoder picks a codec, falling back from HEVC to H.264, then builds a
 * low-latency constant-bitrate format, creates the input Surface and starts the codec in
 * asynchronous mode on its own HandlerThread. Output then flows through the callback into onFrame,
 * which keeps throughput, latency and frame-gap stats and reports them about once a second. The
 * CSD buffers, the key-frame gate and the stats are shared between the caller's thread and the
 * encoder thread, and lock guards them.
 */
package io.github.alletro.spike

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import app.prefs.VideoCodec
import io.github.alletro.core.RustCoreBridge
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Encodes frames drawn to the encoder input Surface at a fixed resolution/frame rate and pushes them to Rust.
 */
class SpikeCaster(
    private val width: Int = 1920,
    private val height: Int = 720,
    private val fps: Int = 60,
    private val bitrate: Int = 8_000_000,
    private val tag: String = "S3",
    val preferredCodec: VideoCodec = VideoCodec.H264,
) {
    /** Actual codec after fallback. */
    @Volatile
    var actualCodec: VideoCodec = VideoCodec.H264
        /**
         * Each startEncoder attempt sets this before creating its codec, so after an HEVC-to-H.264
         * fallback it reads H264. The callback sends its wireId with every pushed frame.
         */
        private set

    /**
     * Callbacks compare their codec argument to this field by identity and ignore events from any
     * other instance, such as one released by a retry or by stop.
     */
    private var codec: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var thread: HandlerThread? = null
    /**
     * Used by stop to compute the run's duration and average frame rate.
     */
    private var startedAtNs = 0L
    /**
     * Set only after codec.start succeeds. stop reads the prior value to decide whether to report
     * a summary.
     */
    @Volatile private var running = false

    /** When false, encoded frames are not pushed to native. */
    @Volatile private var pushing = true

    // --- Stats ---
    private var frames = 0L
    private var bytesTotal = 0L
    /**
     * Start of the current stats window. onFrame reports once at least one second has passed since
     * this time.
     */
    private var statsAtNs = System.nanoTime()
    /**
     * Counts at the start of the window, so per-window rates are differences against these values.
     */
    private var framesAtStats = 0L
    private var bytesAtStats = 0L
    private val latencies = LongArray(2048) // PTS -> callback, us (negative means a presentationTimeUs unit mismatch)
    /**
     * Counts total writes rather than a slot. ring uses it both as the number of entries written
     * and as the next write position.
     */
    private var latIdx = 0
    private val gaps = LongArray(2048) // 帧间隔 us
    private var gapIdx = 0
    /**
     * Zero means no previous frame, so the first frame of a run records no gap.
     */
    private var lastPtsUs = 0L
    /**
     * Limits the negative-latency warning to once per instance. startEncoder does not reset it.
     */
    private var ptsUnitWarned = false

    // --- CSD prepended to key frames pushed to native ---
    private val csdFromFormat = ByteArrayOutputStream()
    /**
     * Filled from BUFFER_FLAG_CODEC_CONFIG buffers and preferred over csdFromFormat when
     * prefixing. Both buffers are cleared on every format change and every start.
     */
    private val csdFromConfig = ByteArrayOutputStream()
    /**
     * Guards the CSD buffers, awaitingKeyFrame, the pushing transition, the stats fields and the
     * codec parameter calls.
     */
    private val lock = Any()
    /**
     * Re-armed on start and whenever pushing is re-enabled. The first key frame pushed clears it.
     */
    private var awaitingKeyFrame = true

    /** Output frames seen while pushing, including those dropped while waiting for a key frame. */
    private var sourceFrames = 0L
    private var sourceFramesAtStats = 0L
    /**
     * Source frame rate over the last stats window. It stays 60 until a first window completes.
     */
    private var sourceFps = 60.0

    /**
     * Registered with a Handler on the encoder's HandlerThread, so these methods run on that
     * thread one at a time.
     */
    private val callback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            // Input comes from the Surface; nothing is queued here.
            runCatching { codec.getInputBuffer(index)?.clear() }
        }

        // Copies the encoded bytes out, separates config data from frames, and passes frames
        // through the key-frame gate. finally returns the buffer whatever happens.
        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            try {
                // Stale events are dropped here, but finally still releases the buffer back to the
                // codec that delivered it.
                if (codec !== this@SpikeCaster.codec) return
                if (info.size > 0) {
                    codec.getOutputBuffer(index)?.let { buf ->
                        buf.position(info.offset)
                        // Bounds are set to offset..offset+size so that get copies exactly this
                        // frame's bytes.
                        buf.limit(info.offset + info.size)
                        val bytes = ByteArray(info.size)
                        buf.get(bytes)
                        // Infix and binds tighter than !=, so this tests the flag bit.
                        val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        if (isConfig) {
                            // H.264 may deliver csd together in codec-config.
                            synchronized(lock) { csdFromConfig.write(bytes) }
                            SpikeReport.add(tag, "codec-config ${info.size}B")
                        } else if (pushing) {
                            val isKey = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                            // Only key frames get a prefix. Config data wins over format data, and
                            // if neither has arrived the key frame goes out without a prefix.
                            val csd = if (isKey) {
                                synchronized(lock) {
                                    when {
                                        csdFromConfig.size() > 0 -> csdFromConfig.toByteArray()
                                        csdFromFormat.size() > 0 -> csdFromFormat.toByteArray()
                                        else -> null
                                    }
                                }
                            } else null
                            // Example: 30 bytes of CSD plus a 5000-byte key frame gives a
                            // 5030-byte payload, and that size is what onFrame counts toward
                            // bitrate.
                            val payload = if (csd != null) csd + bytes else bytes
                            val nowNs = System.nanoTime()
                            // Counted before the gate, so frames dropped while waiting for a key
                            // frame still count toward the source frame rate.
                            sourceFrames++
                            synchronized(this@SpikeCaster.lock) {
                                // While awaiting a key frame, drop frames so the receiver gets SPS/PPS first.
                                if (this@SpikeCaster.pushing && (!awaitingKeyFrame || isKey)) {
                                    // After one key frame passes, non-key frames pass too until
                                    // setPushing re-arms the gate.
                                    awaitingKeyFrame = false
                                    // Pushed under lock, so setPushing cannot change the gate
                                    // between the check and the push.
                                    RustCoreBridge.nativePushVideoFrameWithCodec(
                                        payload,
                                        info.presentationTimeUs,
                                        actualCodec.wireId,
                                    )
                                    // onFrame takes lock again. Java monitors are reentrant, so
                                    // the same thread does not block.
                                    onFrame(info.presentationTimeUs, payload.size, nowNs)
                                }
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                // Failures are reported instead of being thrown into the codec's callback thread.
                SpikeReport.add(tag, "输出帧处理异常 ${t.javaClass.simpleName}: ${t.message}")
            } finally {
                // The buffer is returned without rendering, and any failure here is ignored.
                runCatching { codec.releaseOutputBuffer(index, false) }
            }
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            if (codec !== this@SpikeCaster.codec) return
            // The error is only reported. The encoder is not stopped or rebuilt here.
            SpikeReport.add(tag, "编码器错误: ${e.diagnosticInfo}（recoverable=${e.isRecoverable}）")
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            if (codec !== this@SpikeCaster.codec) return
            SpikeReport.add(tag, "outputFormat: $format")
            // Both stores are cleared so that CSD from an older format is never prefixed onto
            // later key frames.
            synchronized(lock) {
                csdFromFormat.reset()
                csdFromConfig.reset()
            }
            // csd-0 and csd-1 are appended in that order. A missing key is skipped.
            for (key in listOf("csd-0", "csd-1")) {
                val buf = format.getByteBuffer(key) ?: continue
                // Reading a duplicate from position 0 copies the whole buffer without moving the
                // format's own buffer position.
                val dup = buf.duplicate()
                dup.position(0)
                val bytes = ByteArray(dup.remaining())
                dup.get(bytes)
                synchronized(lock) { csdFromFormat.write(bytes) }
                SpikeReport.add(tag, "format $key=${bytes.size}B")
            }
        }
    }

    /**
     * Null until a start succeeds and null again after stop. Frames drawn into it are what gets
     * encoded.
     */
    val encoderSurface: Surface? get() = inputSurface
    val isRunning: Boolean get() = running

    @Throws(IOException::class)
    fun startEncoder(): String {
        if (running) return "已经在跑"
        val selected = preferredCodec

        // Logs an HEVC failure before it is rethrown.
        val tryStart = { candidate: VideoCodec ->
            try {
                startEncoder(candidate)
            } catch (e: Exception) {
                if (candidate == VideoCodec.HEVC) {
                    SpikeReport.add(tag, "HEVC 硬件编码不可用，重建 H.264: ${e.message}")
                }
                throw e
            }
        }

        // HEVC needs a hardware Main encoder. Otherwise, rebuild with H.264.
        try {
            // A failed attempt has already run stop, so the H.264 retry begins with no codec,
            // Surface or thread left over.
            tryStart(selected)
        } catch (e: Exception) {
            if (selected == VideoCodec.HEVC) {
                tryStart(VideoCodec.H264)
            } else {
                throw e
            }
        }

        // actualCodec and codec name report what actually started after any fallback.
        return "编码器启动：${width}x$height@$fps " +
            "codec=$actualCodec encoder=${codec?.name}"
    }

    @Throws(IOException::class)
    private fun startEncoder(selected: VideoCodec) {

        actualCodec = selected
        // Reset under lock because the callback and onFrame read these fields on the encoder
        // thread.
        synchronized(lock) {
            csdFromFormat.reset()
            csdFromConfig.reset()
            awaitingKeyFrame = true
            // Stats start over for each run.
            frames = 0L
            bytesTotal = 0L
            framesAtStats = 0L
            bytesAtStats = 0L
            latIdx = 0
            gapIdx = 0
            lastPtsUs = 0L
            sourceFrames = 0L
            sourceFramesAtStats = 0L
        }

        val format = surfaceFormat(selected)
        // 让编码器知道输入帧率。
        format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps.toFloat())
        // Baseline profile for H.264, Main profile for HEVC.
        format.setInteger(
            MediaFormat.KEY_PROFILE,
            if (selected == VideoCodec.H264) MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
            else MediaCodecInfo.CodecProfileLevel.HEVCProfileMain,
        )
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
        // Asks the encoder to put parameter sets into sync frames as well, on top of the CSD
        // prefix the callback adds.
        format.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1)
        // Optional keys are wrapped in runCatching so an unsupported key cannot abort the start.
        // Zero B-frames keeps output in presentation order.
        runCatching { format.setInteger(MediaFormat.KEY_PRIORITY, 0) }
        runCatching { format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0) }
        // Repeat the previous frame only after 100 ms of static content.
        runCatching { format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100_000L) }
        runCatching { format.setInteger(MediaFormat.KEY_LATENCY, 0) }

        // Takes the first regular codec in list order that is a hardware encoder passing
        // preferredBackendSupports for this codec and format.
        val preferred = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .firstOrNull { info ->
                info.isEncoder && info.isHardwareAccelerated &&
                    preferredBackendSupports(info, selected, format)
            }
        // Without a hardware match, HEVC fails at once, while H.264 falls back to the platform's
        // default encoder for the mime type.
        var c = preferred
            ?.let { MediaCodec.createByCodecName(it.name) }
            ?: if (selected == VideoCodec.HEVC) {
                throw IllegalStateException(
                    "no hardware HEVC Main Surface encoder for ${width}x$height@$fps"
                )
            } else {
                MediaCodec.createEncoderByType(selected.mime)
            }
        // Assigned before configure so that stop in the catch below can release this instance.
        codec = c

        try {
            // Some encoders reject the optional low-latency keys. Retry only for AVC with the
            // basic Surface format; HEVC failures propagate so the caller can fall back to H.264.
            try {
                c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            } catch (e: Exception) {
                if (selected == VideoCodec.HEVC) throw e
                val name = c.name
                SpikeReport.add(
                    tag,
                    "$name ${width}x$height@$fps rejected (${e.message}); " +
                        "retry fresh AVC encoder with basic Surface format",
                )
                // The rejected instance is released and a fresh one with the same name is
                // configured. codec is nulled in between so stop never sees the released object.
                c.release()
                codec = null
                c = MediaCodec.createByCodecName(name)
                codec = c
                // Only the base keys from surfaceFormat are used, without profile, bitrate mode or
                // latency tuning.
                c.configure(surfaceFormat(selected),
                    /* surface= */ null,
                    /* crypto= */ null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE,)
            }
            // Must come after configure and before start.
            val surface = c.createInputSurface()
            inputSurface = surface
            // Tell SurfaceFlinger the fixed source frame rate.
            runCatching {
                surface.setFrameRate(
                    fps.toFloat(),
                    Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                    Surface.CHANGE_FRAME_RATE_ALWAYS,
                )
            }

            val t = HandlerThread("alletro-spike-enc")
            thread = t
            t.start()
            val handler = Handler(t.looper)
            // Asynchronous mode requires the callback to be set before start.
            c.setCallback(callback, handler)

            c.start()
            // running is set last, so isRunning turns true only after start has returned. The
            // stats window starts at the same moment.
            this.codec = c
            this.inputSurface = surface
            this.thread = t
            startedAtNs = System.nanoTime()
            statsAtNs = startedAtNs
            running = true
            RustCoreBridge.nativeSetVideoSize(width, height)
            SpikeReport.add(
                tag,
                "编码器启动：${width}x$height@$fps ${bitrate / 1000}kbps " +
                    "surface=${surface.isValid} encoder=${c.name}",
            )
        } catch (t: Throwable) {
            // stop releases whatever was created. running is still false here, so no summary is
            // reported.
            stop()
            throw t
        }
    }

    private fun preferredBackendSupports(
        info: MediaCodecInfo,
        selected: VideoCodec,
        format: MediaFormat,
    ): Boolean {
        if (!info.supportedTypes.any { it.equals(selected.mime, ignoreCase = true) }) {
            return false
        }
        val matches = runCatching {
            val capabilities = info.getCapabilitiesForType(selected.mime)
            val profileOk = if (selected == VideoCodec.HEVC) {
                val hasMain = capabilities.profileLevels.any {
                    it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain
                }
                hasMain && capabilities.isFormatSupported(format)
            } else {
                true
            }
            profileOk &&
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface in capabilities.colorFormats &&
                    capabilities.videoCapabilities
                        .areSizeAndRateSupported(width, height, fps.toDouble())
        }.getOrDefault(false)
        return matches
    }

    /**
     * Minimal encoder format. It is the base of the full format and is used alone for the AVC
     * retry.
     */
    private fun surfaceFormat(codec: VideoCodec): MediaFormat =
        MediaFormat.createVideoFormat(codec.mime, width, height).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
            )
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            setInteger(MediaFormat.KEY_FRAME_RATE, fps)
            // One-second key frame interval.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }

    /**
     * Runs under lock on the encoder thread. The report string is built inside the lock and handed
     * to SpikeReport after the lock is released.
     */
    private fun onFrame(ptsUs: Long, size: Int, nowNs: Long) {
        synchronized(lock) {
            frames++
            bytesTotal += size

            // latency = now − presentation timestamp. Convert nowNs (ns) to the same timebase as presentationTimeUs.
            val latUs = nowNs / 1000 - ptsUs
            // Example: nowNs of 5,000,000,000 and a PTS of 4,990,000 gives 5,000,000 − 4,990,000 =
            // 10,000 µs.
            latencies[latIdx++ % latencies.size] = latUs
            // Warns only when latency is below minus one second.
            if (!ptsUnitWarned && latUs < -1_000_000) {
                ptsUnitWarned = true
                SpikeReport.add(tag, "⚠ 延迟为负（${latUs}µs）——PTS 单位可能不是 µs，请检查")
            }
            // 帧间隔（两次编码输出 PTS 之差）。
            if (lastPtsUs > 0 && ptsUs > lastPtsUs) gaps[gapIdx++ % gaps.size] = ptsUs - lastPtsUs
            lastPtsUs = ptsUs

            val now = System.nanoTime()
            val dt = now - statsAtNs
            // The window closes only when a frame arrives, so a stall produces no report until
            // output resumes.
            if (dt >= 1_000_000_000L) {
                // Example: 75 frames and 1,250,000 bytes over 1.25 s gives 60 fps and 1,250,000 ×
                // 8 / 1.25 / 1000 = 8000 kbps.
                val secs = dt / 1e9
                val srcFps = (sourceFrames - sourceFramesAtStats) / secs
                sourceFps = srcFps
                sourceFramesAtStats = sourceFrames
                // This local shadows the constructor's fps within the block.
                val fps = (frames - framesAtStats) / secs
                val kbps = (bytesTotal - bytesAtStats) * 8.0 / secs / 1000.0
                val msg = buildString {
                    append("fps=")
                    append(String.format("%.1f", fps))
                    append(" frames=")
                    append(frames)
                    append(" kbps=")
                    append(kbps.toInt())
                    append(" lat=")
                    append(SpikeReport.stats(ring(latencies, latIdx)))
                    append("µs gap=")
                    append(SpikeReport.stats(ring(gaps, gapIdx)))
                    append("µs")
                }
                statsAtNs = now
                framesAtStats = frames
                bytesAtStats = bytesTotal
                msg
            } else null
        }?.let { SpikeReport.add(tag, it) }
    }

    /** Copy a logical write window out of an idx-written ring buffer. */
    private fun ring(src: LongArray, idx: Int): LongArray {
        // n is the number of valid entries, capped at the array size, copied oldest first.
        // Example: size 2048 and idx 2050 starts at slot 2 and wraps around to end at slot 1.
        val n = minOf(idx, src.size)
        if (n <= 0) return LongArray(0)
        return LongArray(n) { src[(idx - n + it).mod(src.size)] }
    }

    /** Gate pushing to native. When re-enabled, frames are dropped until the next key frame. */
    fun setPushing(enabled: Boolean) {
        synchronized(lock) {
            // Only the switch from off to on re-arms the gate. Enabling while already on leaves it
            // unchanged.
            if (enabled && !pushing) {
                awaitingKeyFrame = true
            }
            pushing = enabled
        }
    }

    /** Setting `KEY_REQUEST_SYNC_FRAME` requests IDR. */
    fun requestSyncFrame() {
        synchronized(lock) {
            runCatching {
                // return inside runCatching leaves the method when there is no codec. Errors from
                // setParameters are swallowed.
                val c = codec ?: return
                c.setParameters(Bundle().apply {
                    putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                })
            }
        }
    }

    /** Suspended state: drop input frames. */
    fun setSuspended(suspended: Boolean) {
        synchronized(lock) {
            runCatching {
                val c = codec ?: return
                // 1 suspends input from the Surface and 0 resumes it. Nothing is done without a
                // codec.
                c.setParameters(Bundle().apply {
                    putInt(
                        MediaCodec.PARAMETER_KEY_SUSPEND,
                        if (suspended) 1 else 0,
                    )
                })
            }
        }
    }

    /**
     * Can be called repeatedly. codec is cleared before stopping so that late callbacks fail the
     * identity check, and each step is in runCatching so one failure does not skip the rest.
     */
    fun stop() {
        val wasRunning = running
        running = false
        val c = codec
        codec = null
        runCatching { c?.stop() }
        runCatching { c?.release() }
        runCatching { inputSurface?.release() }
        // quitSafely lets callbacks already queued finish before the thread exits.
        runCatching { thread?.quitSafely() }
        codec = null
        inputSurface = null
        thread = null
        if (!wasRunning) return
        val dur = (System.nanoTime() - startedAtNs) / 1e9
        // Average over frames actually pushed, not source frames.
        val avgFps = if (dur > 0) frames / dur else 0.0
        SpikeReport.add(
            tag,
            "停止：frames=$frames 时长=${String.format("%.1f", dur)}s " +
                "平均fps=${String.format("%.1f", avgFps)} 总字节=$bytesTotal " +
                "延迟=${SpikeReport.stats(ring(latencies, latIdx))}µs " +
                "帧间隔=${SpikeReport.stats(ring(gaps, gapIdx))}µs",
        )
    }
}
