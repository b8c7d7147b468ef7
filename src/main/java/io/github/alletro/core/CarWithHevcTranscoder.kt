/*
 * Transcodes a compressed video stream on hardware codecs. Callers push access units through
 * queue; a decode worker feeds them to a hardware decoder. That decoder renders into an
 * EglVideoSurface bridge, which scales frames onto a hardware encoder's input surface. An encode
 * worker moves finished packets into a bounded output queue that drain reads. Setup runs on a
 * daemon init thread after taking a fair one-permit semaphore, so open returns before any codec
 * exists, and errors from any thread surface later through queue or drain. The pending queue is
 * guarded by its own monitor, the output queue by outputLock, and the volatile closed flag stops
 * every thread; the workers, not close, free the codecs and the permit.
 */
package io.github.alletro.core

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import android.view.Surface

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import app.session.EglVideoSurface

/**
 * The private constructor means instances come only from open; inputHevc selects how hasIdr reads
 * NAL headers.
 */
class CarWithHevcTranscoder private constructor(
    private val inputHevc: Boolean,
) : AutoCloseable {
    /**
     * Source access units with their presentation times, guarded by synchronized(pending) together
     * with pendingBytes and awaitingIdr.
     */
    private val pending = ArrayDeque<Pair<ByteArray, Long>>()
    /**
     * Framed encoded packets waiting for drain, guarded by outputLock along with outputBytes.
     */
    private val output = ArrayDeque<ByteArray>()
    private val outputLock = Object()
    /**
     * Reused only by readEncoded on the encode thread.
     */
    private val info = MediaCodec.BufferInfo()
    /**
     * Holds the first error from any thread, set by compareAndSet so later errors never replace
     * it.
     */
    private val failure = AtomicReference<Throwable?>(null)
    /**
     * True while this instance owns the semaphore permit; releaseLease clears it by
     * compare-and-set, so the permit is returned at most once even though the init thread and
     * encode worker both call it.
     */
    private val lease = AtomicBoolean(false)
    /**
     * Set when queue drops references; needsKeyFrame reads and clears it.
     */
    private val keyframeNeeded = AtomicBoolean(false)

    private var decoder: MediaCodec? = null
    private var encoder: MediaCodec? = null
    private var surface: Surface? = null
    private var bridge: EglVideoSurface? = null
    private var initThread: Thread? = null
    private var decodeThread: Thread? = null
    private var encodeThread: Thread? = null
    @Volatile private var closed = false
    @Volatile private var workersStarted = false
    /**
     * After an overflow, queue drops every unit until one contains an IDR.
     */
    private var awaitingIdr = false
    /**
     * Decoder input buffer dequeued but not yet filled, or -1; it is kept between feed calls so a
     * dequeued slot is not lost when pending empties.
     */
    private var inputIndex = -1
    /**
     * Latest encoder parameter sets, prepended to keyframe packets by readEncoded.
     */
    private var configuration = byteArrayOf()
    /**
     * Defaults to 33_333 µs (30 fps); open overwrites it, e.g. 60 fps gives 16_666.
     */
    private var framePeriodUs = 1_000_000L / 30L
    private var queued = 0L
    /**
     * Written by the decode thread and read by the encode thread's metrics log.
     */
    @Volatile private var decoded = 0L
    @Volatile private var rendered = 0L
    private var encoded = 0L
    private var skipped = 0L
    private var pendingBytes = 0
    private var outputBytes = 0
    private var lastMetrics = System.nanoTime()

    /**
     * Adds one access unit to the pending queue unless it must be dropped; it throws if a worker
     * failed or the transcoder is closed.
     */
    fun queue(data: ByteArray, pts: Long) {
        checkFailure()
        // Caps a unit at 4 MiB, the size given to the decoder as KEY_MAX_INPUT_SIZE.
        require(data.size <= 4 * 1024 * 1024)
        synchronized(pending) {
            // Before the workers start nothing consumes pending, so a 16 MiB budget applies;
            // afterwards it is 8 MiB.
            val byteLimit = if (workersStarted) {
                8 * 1024 * 1024
            } else {
                16 * 1024 * 1024
            }
            if (awaitingIdr) {
                if (!data.hasIdr()) {
                    skipped++
                    return
                }
                awaitingIdr = false
            }
            // An overflow drops the whole queue, because later predicted frames would reference
            // dropped ones. If the new unit has an IDR it is kept, and decoding resumes there.
            // Example with workers running: 7.5 MiB pending plus a 1 MiB non-IDR unit gives 8.5
            // MiB, which is over 8 MiB, so all are retired and a source keyframe is requested.
            if (pending.size >= 32 || pendingBytes + data.size > byteLimit) {
                skipped += pending.size
                pending.clear()
                pendingBytes = 0
                if (!data.hasIdr()) {
                    awaitingIdr = true
                    keyframeNeeded.set(true)
                    skipped++
                    Log.w(
                        "AlleTro-Transcode",
                        "input burst exceeded bound; retire pending references and request fresh source IDR",
                    )
                    return
                }
            }
            pending.addLast(data to pts)
            pendingBytes += data.size
            queued++
        }
    }

    /**
     * Returns true once per overflow, since reading clears the flag.
     */
    fun needsKeyFrame(): Boolean = keyframeNeeded.getAndSet(false)

    /**
     * Returns the oldest framed packet or null; removing one wakes publishEncoded if it is waiting
     * for room.
     */
    fun drain(): ByteArray? {
        checkFailure()
        return synchronized(outputLock) {
            output.pollFirst()?.also {
                outputBytes -= it.size
                outputLock.notifyAll()
            }
        }
    }

    /**
     * Sets closed first so both worker loops and the init thread see it, then empties both queues
     * and wakes any waiting publisher. Interrupting the init thread aborts a blocked semaphore
     * acquire; its finally block then cleans up. Codecs are released by the workers, not here.
     */
    override fun close() {
        closed = true
        synchronized(pending) {
            pending.clear()
            pendingBytes = 0
        }
        synchronized(outputLock) {
            output.clear()
            outputBytes = 0
            outputLock.notifyAll()
        }
        initThread?.interrupt()
    }

    companion object {
        private const val MinDim = 16
        private const val MaxDim = 8 * 1024
        private const val MaxFps = 120
        /**
         * Limits the output queue to 8 packets; readEncoded also reuses it as an 8 MiB cap on a
         * single encoded buffer.
         */
        private const val TransformQueueLimit = 8
        private const val MinBitrate = 4_000_000L
        private const val MaxBitrate = 24_000_000L
        /**
         * Total bytes allowed in the output queue, and also the largest single packet.
         */
        private const val OutputBudget = 16 * 1024 * 1024
        private const val MetricsIntervalNs = 2_000_000_000L
        /**
         * The decoder dequeue waits 1 ms; the encoder dequeue only polls.
         */
        private const val DecodeTimeoutUs = 1_000L
        private const val EncodeTimeoutUs = 0L
        /** Lets only one transcoder hold hardware codecs at a time. */
        private val lifecycle = Semaphore(1, true)

        /**
         * Validates sizes, with width and height each in 16..8192, and fps in 1..120. It then
         * starts the init thread and returns at once; setup errors appear later through
         * checkFailure.
         */
        @JvmStatic
        fun open(
            inputHevc: Boolean,
            outputHevc: Boolean,
            width: Int,
            height: Int,
            targetWidth: Int,
            targetHeight: Int,
            fps: Int,
            csd: ByteArray,
        ): CarWithHevcTranscoder {
            require(width in MinDim..MaxDim)
            require(height in MinDim..MaxDim)
            require(targetWidth in MinDim..MaxDim)
            require(targetHeight in MinDim..MaxDim)
            require(fps in 1..<(MaxFps + 1))
            val transcoder = CarWithHevcTranscoder(inputHevc = inputHevc)
            val inputMime = if (inputHevc) MediaFormat.MIMETYPE_VIDEO_HEVC else
                MediaFormat.MIMETYPE_VIDEO_AVC
            val outputMime = if (outputHevc) MediaFormat.MIMETYPE_VIDEO_HEVC else
                MediaFormat.MIMETYPE_VIDEO_AVC
            transcoder.framePeriodUs = 1_000_000L / fps
            transcoder.initThread = Thread({
                try {
                    // Blocks until the previous transcoder's encode worker or init thread gives
                    // back the permit.
                    lifecycle.acquire()
                    transcoder.lease.set(true)
                    // Closed before setup began: returning here leads to the finally block, which
                    // frees the permit.
                    if (transcoder.closed) return@Thread
                    val outputFormat = MediaFormat.createVideoFormat(
                        outputMime,
                        targetWidth,
                        targetHeight,
                    ).apply {
                        setInteger(
                            MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                        )
                        setInteger(
                            MediaFormat.KEY_PROFILE,
                            if (outputHevc) {
                                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain
                            } else {
                                MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                            },
                        )
                        setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                        // Bitrate is width × height × fps / 12, clamped to 4–24 Mbps. Example:
                        // 1920×1080×30/12 = 5_184_000; 1280×720×30/12 = 2_304_000, raised to
                        // 4_000_000.
                        setInteger(
                            MediaFormat.KEY_BIT_RATE,
                            (targetWidth.toLong() * targetHeight * fps / 12)
                                .clampLong(MinBitrate, MaxBitrate)
                                .toInt(),
                        )
                        // One keyframe per second and no B-frames; parameter sets are also
                        // requested with each sync frame.
                        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                        setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
                        setInteger(MediaFormat.KEY_PRIORITY, 0)
                        setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1)
                    }
                    val inputFormat = MediaFormat.createVideoFormat(
                        inputMime,
                        width,
                        height,
                    ).apply {
                        // The caller's codec configuration is passed whole as csd-0.
                        setByteBuffer("csd-0", ByteBuffer.wrap(csd))
                        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4 * 1024 * 1024)
                        setInteger(MediaFormat.KEY_PRIORITY, 0)
                        setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                    }

                    val hardware = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                    // Returns the first codec that matches the role, is hardware accelerated and
                    // not software-only, and lists the MIME type. It must also support the size
                    // and rate for its side: target dimensions for the encoder, source dimensions
                    // for the decoder. An encoder must also offer the Surface color format. A
                    // capability query that throws counts as no match; if none match, error
                    // throws, and the catch stores that error in failure.
                    fun findHardwareCodec(mime: String, isEncoder: Boolean, format: MediaFormat): MediaCodecInfo {
                        return hardware.firstOrNull { codecInfo ->
                            codecInfo.isEncoder == isEncoder &&
                                codecInfo.isHardwareAccelerated &&
                                !codecInfo.isSoftwareOnly &&
                                codecInfo.supportedTypes.any { supported ->
                                    supported.matchesMime(mime)
                                } &&
                                runCatching {
                                    val capabilities = codecInfo.getCapabilitiesForType(mime)
                                    capabilities.videoCapabilities.areSizeAndRateSupported(
                                        if (isEncoder) targetWidth else width,
                                        if (isEncoder) targetHeight else height,
                                        fps.toDouble(),
                                    ) &&
                                        (!isEncoder || capabilities.colorFormats.hasColorFormats()) &&
                                        capabilities.isFormatSupported(format)
                                }.getOrDefault(false)
                        } ?: error(
                            "No hardware $mime ${if (isEncoder) "encoder" else "decoder"} for " +
                                "${format.getInteger(MediaFormat.KEY_WIDTH)}x" +
                                "${format.getInteger(MediaFormat.KEY_HEIGHT)}@$fps",
                        )
                    }

                    // The encoder is created first because its input surface is needed to build
                    // the bridge, whose outputSurface then becomes the decoder's output.
                    val encoderInfo = findHardwareCodec(outputMime, true, outputFormat)
                    val decoderInfo = findHardwareCodec(inputMime, false, inputFormat)
                    transcoder.encoder = MediaCodec.createByCodecName(encoderInfo.name)
                    transcoder.encoder!!.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    transcoder.surface = transcoder.encoder!!.createInputSurface()
                    // GPU bridge that scales decoded frames onto the encoder's input surface.
                    transcoder.bridge = EglVideoSurface(
                        encoderSurface = checkNotNull(transcoder.surface),
                        inputWidth = width,
                        inputHeight = height,
                        outputWidth = targetWidth,
                        outputHeight = targetHeight,
                        null,
                    )
                    transcoder.encoder!!.start()
                    transcoder.decoder = MediaCodec.createByCodecName(decoderInfo.name)
                    transcoder.decoder!!.configure(
                        inputFormat,
                        checkNotNull(checkNotNull(transcoder.bridge).outputSurface),
                        null,
                        0,
                    )
                    transcoder.decoder!!.start()
                    Log.i(
                        "AlleTro-Transcode",
                        "hardware ${decoderInfo.name} ${width}x$height -> " +
                            "GPU full-screen stretch/sharpen -> ${encoderInfo.name} " +
                            "${targetWidth}x$targetHeight@$fps",
                    )
                    // If close ran during setup, workers are not started and the finally block
                    // cleans up instead.
                    if (!transcoder.closed) transcoder.startWorkers()
                } catch (error: Throwable) {
                    // Errors raised after close are not recorded.
                    if (!transcoder.closed) transcoder.failure.compareAndSet(null, error)
                    transcoder.closed = true
                } finally {
                    // Until workers start, this thread owns the codecs and the permit; afterwards
                    // the workers do.
                    if (!transcoder.workersStarted) {
                        transcoder.cleanupUnstarted()
                        transcoder.releaseLease()
                    }
                }
            }, "CarWithCodecInit").apply {
                isDaemon = true
                start()
            }
            return transcoder
        }

        /**
         * Loops until closed: feeds pending input, polls decoder output for 1 ms, and renders due
         * frames through the bridge. Negative dequeue results are ignored.
         */
        private fun runDecodeWorker(transcoder: CarWithHevcTranscoder) {
            try {
                val decoder = checkNotNull(transcoder.decoder)
                val bufferInfo = MediaCodec.BufferInfo()
                // Earliest presentation time that is rendered next; earlier frames are dropped.
                var nextPts = 0L
                while (!transcoder.closed) {
                    transcoder.feed()
                    val index = decoder.dequeueOutputBuffer(bufferInfo, DecodeTimeoutUs)
                    when {
                        index >= 0 -> {
                            check((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                                "Unexpected decoder EOS"
                            }
                            transcoder.decoded++
                            val presentationTimeUs = bufferInfo.presentationTimeUs
                            // Pacing: frames earlier than nextPts are released without rendering,
                            // which keeps the rendered rate at or below fps.
                            val due = presentationTimeUs >= nextPts
                            decoder.releaseOutputBuffer(index, due)
                            if (!due) continue
                            val period = transcoder.framePeriodUs
                            // At 30 fps (period 33_333): pts 0 renders and nextPts = max(33_333,
                            // 8_333) = 33_333, so pts 16_666 is dropped. After a gap, pts 200_000
                            // with nextPts 66_666 gives max(99_999, 208_333) = 208_333.
                            nextPts = maxOf(nextPts + period, period / 4 + presentationTimeUs)
                            val surface = checkNotNull(transcoder.bridge)
                            // Waits up to 250 ms for an entry on the bridge's pendingQueue; a
                            // timeout fails the worker.
                            check(surface.pendingQueue.poll(250, TimeUnit.MILLISECONDS) != null) {
                                "Decoder Surface frame timeout"
                            }
                            // Presentation time goes from microseconds to nanoseconds.
                            surface.drawFrame(presentationTimeUs * 1_000, true)
                            transcoder.rendered++
                        }
                    }
                }
            } catch (error: Throwable) {
                if (!transcoder.closed) transcoder.failure.compareAndSet(null, error)
                transcoder.closed = true
            } finally {
                // This thread frees the decoder and bridge; the encode worker joins it before
                // releasing the encoder.
                transcoder.decoder?.let {
                    runCatching { it.stop() }
                    runCatching { it.release() }
                }
                transcoder.decoder = null
                runCatching { transcoder.bridge?.close() }
                transcoder.bridge = null
            }
        }

        /**
         * Polls encoded output until closed. It keeps going while the decode thread is alive, for
         * at most 2 s after close is first seen, so the decoder can shut down before the encoder
         * is released.
         */
        private fun runEncodeWorker(transcoder: CarWithHevcTranscoder) {
            try {
                var drainStartedNs = 0L
                while (true) {
                    if (transcoder.closed && transcoder.decodeThread?.isAlive != true) {
                        break
                    }
                    if (transcoder.closed) {
                        if (drainStartedNs == 0L) drainStartedNs = System.nanoTime()
                        if (System.nanoTime() - drainStartedNs > 2_000_000_000L) break
                    }
                    val packet = transcoder.readEncoded()
                    // Packets read after close are dropped; readEncoded has already returned their
                    // codec buffer.
                    if (packet != null && !transcoder.closed) {
                        transcoder.encoded++
                        transcoder.publishEncoded(packet)
                    } else if (packet == null) {
                        // The encoder dequeue does not wait, so an empty poll sleeps 1 ms to avoid
                        // spinning.
                        Thread.sleep(1)
                    }
                    // Logs counters every 2 s, holding the pending lock so the queue size and byte
                    // count agree.
                    if (System.nanoTime() - transcoder.lastMetrics > MetricsIntervalNs) {
                        transcoder.lastMetrics = System.nanoTime()
                        synchronized(transcoder.pending) {
                            Log.i(
                                "AlleTro-Transcode",
                                "units in=${transcoder.queued} decoded=${transcoder.decoded} " +
                                    "rendered=${transcoder.rendered} encoded=${transcoder.encoded} " +
                                    "retiredBeforeIdr=${transcoder.skipped} " +
                                    "pending=${transcoder.pending.size}/${transcoder.pendingBytes}",
                            )
                        }
                    }
                }
            } catch (error: Throwable) {
                if (!transcoder.closed) transcoder.failure.compareAndSet(null, error)
                transcoder.closed = true
            } finally {
                // Order: stop the encoder, then wait for the decode thread to free the decoder and
                // bridge. Only then are the encoder and its surface released and the permit
                // returned, so the next transcoder never overlaps these codecs.
                transcoder.encoder?.let {
                    runCatching { it.stop() }
                }
                runCatching { transcoder.decodeThread?.join() }
                transcoder.encoder?.let {
                    runCatching { it.release() }
                }
                transcoder.encoder = null
                transcoder.surface?.release()
                transcoder.surface = null
                transcoder.releaseLease()
            }
        }

        /**
         * True if the Surface color format is listed.
         */
        private fun IntArray.hasColorFormats(): Boolean =
            this.any { it == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface }

        private fun String.matchesMime(target: String): Boolean = equals(target, ignoreCase = true)

        private fun Long.clampLong(lower: Long, upper: Long): Long = minOf(upper, maxOf(lower, this))
    }

    /**
     * Scans for Annex B start codes (00 00 01 or 00 00 00 01) and checks the NAL header byte after
     * each. For HEVC, the type is bits 1–6 and types 16 through 21 count; for AVC, type 5 counts.
     * Arrays shorter than 5 bytes return false without scanning.
     */
    private fun ByteArray.hasIdr(): Boolean {
        var index = 0
        // Stopping at size - 4 keeps index + 3 in range.
        while (index < size - 4) {
            if (this[index].toInt() == 0 && this[index + 1].toInt() == 0) {
                val start = when {
                    this[index + 2].toInt() == 1 -> index + 3
                    this[index + 2].toInt() == 0 && this[index + 3].toInt() == 1 -> index + 4
                    else -> {
                        index++
                        continue
                    }
                }
                if (start < size) {
                    val header = this[start].toInt() and 0xff
                    val idr = if (inputHevc) {
                        val nal = (header ushr 1) and 0x3f
                        nal in 16..21
                    } else {
                        header and 0x1f == 5
                    }
                    if (idr) return true
                }
                // Resumes after the start code so its bytes are not matched again.
                index = start
            } else {
                index++
            }
        }
        return false
    }

    /**
     * Moves pending units into free decoder input buffers without blocking, stopping when no
     * buffer is free or the queue is empty.
     */
    private fun feed() {
        val codec = checkNotNull(decoder)
        while (!closed && synchronized(pending) { pending.isNotEmpty() }) {
            if (inputIndex < 0) inputIndex = codec.dequeueInputBuffer(0)
            if (inputIndex < 0) break
            // close may have emptied the queue since the loop check; the held input index is then
            // kept for the next call.
            val unit = synchronized(pending) { pending.pollFirst()?.also { pendingBytes -= it.first.size } }
                ?: break
            val (data, pts) = unit
            val index = inputIndex.also { inputIndex = -1 }
            val input = checkNotNull(codec.getInputBuffer(index))
            check(input.capacity() >= data.size) { "Source frame exceeds codec buffer" }
            input.clear()
            input.put(data)
            codec.queueInputBuffer(index, 0, data.size, pts, 0)
        }
    }

    /**
     * Waits up to 250 ms for both a free slot and byte budget. Example: 8 queued packets that
     * drain does not consume for 250 ms make check throw, which ends the encode worker.
     */
    private fun publishEncoded(packet: ByteArray) {
        check(packet.size <= OutputBudget) { "Encoded picture exceeds output budget" }
        val deadline = System.nanoTime() + 250_000_000L
        synchronized(outputLock) {
            while (!closed && (output.size >= TransformQueueLimit || packet.size > OutputBudget - outputBytes)) {
                val remaining = deadline - System.nanoTime()
                check(remaining > 0L) { "Encoded output backlog" }
                outputLock.wait(maxOf(remaining / 1_000_000L, 1L))
            }
            if (!closed) {
                output.addLast(packet)
                outputBytes += packet.size
            }
        }
    }

    /**
     * Makes up to 16 non-waiting dequeue attempts. It returns the first picture as an 8-byte
     * little-endian presentation time, then the configuration bytes (keyframes only), then the
     * payload.
     */
    private fun readEncoded(): ByteArray? {
        val codec = checkNotNull(encoder)
        repeat(16) {
            when (val index = codec.dequeueOutputBuffer(info, EncodeTimeoutUs)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val format = codec.outputFormat
                    val config = ByteArrayOutputStream()
                    // csd-0 and csd-1 are concatenated; duplicate leaves the format's own buffers
                    // untouched.
                    for (name in listOf("csd-0", "csd-1")) format.getByteBuffer(name)?.duplicate()?.let {
                        val bytes = ByteArray(it.remaining())
                        it.get(bytes)
                        config.write(bytes)
                    }
                    if (config.size() > 0) configuration = config.toByteArray()
                }
                MediaCodec.INFO_TRY_AGAIN_LATER -> return null
                else -> if (index >= 0) try {
                    check((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                        "Unexpected encoder EOS"
                    }
                    if (info.size > 0) {
                        val buffer = checkNotNull(codec.getOutputBuffer(index))
                            .duplicate()
                        // Rejects an offset or size outside the buffer, and any buffer over 8 MiB.
                        require(
                            info.offset >= 0 &&
                                info.size <= TransformQueueLimit * 1024 * 1024 &&
                                info.offset.toLong() + info.size <= buffer.capacity(),
                        )
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        val picture = ByteArray(info.size)
                        buffer.get(picture)
                        // Codec-config buffers only replace configuration and produce no packet,
                        // so the loop continues.
                        when {
                            (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ->
                                configuration = picture
                            else -> {
                                // Example: a 50_000-byte keyframe with 30 configuration bytes
                                // yields 8 + 30 + 50_000 = 50_038 bytes.
                                val header =
                                    if ((info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
                                        configuration else byteArrayOf()
                                return ByteBuffer.allocate(header.size + 8 + picture.size)
                                    .order(ByteOrder.LITTLE_ENDIAN)
                                    .putLong(info.presentationTimeUs)
                                    .apply {
                                        put(header)
                                        put(picture)
                                    }
                                    .array()
                            }
                        }
                    }
                } finally {
                    // Runs even on return or exception, so every dequeued buffer goes back to the
                    // encoder.
                    codec.releaseOutputBuffer(index, false)
                }
            }
        }
        return null
    }

    private fun checkFailure() {
        // The stored failure is checked before closed, so callers see the cause rather than only
        // the closed state.
        failure.get()?.let { throw IllegalStateException("Hardware transcode worker failed", it) }
        check(!closed) { "Hardware transcode closed" }
    }

    /**
     * workersStarted is set before either thread starts, so the init thread's finally block leaves
     * cleanup to the workers.
     */
    private fun startWorkers() {
        decodeThread = Thread({ runDecodeWorker(this) }, "CarWithDecode").apply {
            isDaemon = true
        }
        encodeThread = Thread({ runEncodeWorker(this) }, "CarWithEncode").apply {
            isDaemon = true
        }
        workersStarted = true
        decodeThread!!.start()
        encodeThread!!.start()
    }

    /**
     * Frees the decoder and bridge before the encoder and its input surface, the same order the
     * workers use.
     */
    private fun cleanupUnstarted() {
        decoder?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        decoder = null
        runCatching { bridge?.close() }
        bridge = null
        encoder?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        encoder = null
        surface?.release()
        surface = null
    }

    private fun releaseLease() {
        // Gives back the permit only if this instance still holds it.
        if (lease.compareAndSet(true, false)) lifecycle.release()
    }
}
