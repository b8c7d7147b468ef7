/*
 * Exposes the JNI entry points of the native alletro_core library, along with the callback
 * interfaces handed to it. The object's init block loads the library and then initializes native
 * logging. The first access to RustCoreBridge from any code therefore runs that setup once, before
 * any external function can be called, and a missing library fails right there. Listeners are
 * registered through setListener and setTouchListener. A SocketProvider can be passed to
 * nativeStart together with a config string and a control file descriptor.
 */
package io.github.alletro.core

object RustCoreBridge {

    init {
        // This must come before nativeInitLogger and every other external call, because the JVM
        // can only bind external functions once the library is loaded.
        System.loadLibrary("alletro_core")
        nativeInitLogger()
    }

    /**
     * This is a thin wrapper, and a null listener is passed through unchanged to the native side;
     * setTouchListener below works the same way.
     */
    fun setListener(listener: EventListener?) = nativeSetListener(listener)

    fun setTouchListener(listener: TouchListener?) = nativeSetTouchListener(listener)

    /**
     * This is not native: it forwards every argument unchanged to CarWithHevcTranscoder.open and
     * returns that call's result, which may be null.
     */
    fun createCarWithTranscoder(
        inputHevc: Boolean,
        outputHevc: Boolean,
        width: Int,
        height: Int,
        targetWidth: Int,
        targetHeight: Int,
        fps: Int,
        csd: ByteArray,
    ): CarWithHevcTranscoder? =
        CarWithHevcTranscoder.open(
            inputHevc, outputHevc, width, height, targetWidth, targetHeight, fps, csd,
        )

    external fun nativeInitLogger()

    external fun nativeSetListener(listener: EventListener?)

    external fun nativeSetTouchListener(listener: TouchListener?)

    /**
     * configJson is a start config string such as the one AirPlaySessionStart returns, and
     * socketProvider may be null.
     */
    external fun nativeStart(configJson: String, controlFd: Int, socketProvider: SocketProvider?): Boolean

    external fun nativeStop()

    external fun nativeStopGracefully(): Boolean

    external fun nativePrepareCarWith(configJson: String, owner: Long): Boolean

    external fun nativeStopCarWith(owner: Long)

    external fun nativeSetVideoSize(width: Int, height: Int)

    external fun nativeIsRunning(): Boolean

    external fun nativeRequestHostUi(): Boolean

    external fun nativeRequestAudioOwnership(): Boolean

    external fun nativeVoiceKeyToken(): Long

    external fun nativeSendVoiceKey(token: Long, action: Int): Boolean

    external fun nativeCancelMicrophone(token: Long): Boolean

    external fun nativeCanKeepWifiSession(): Boolean

    external fun nativeSendIap2(id: Long, bytes: ByteArray): Boolean

    external fun nativeMarkWifiIap2Ready(id: Long, ready: Boolean)

    external fun nativeSetWifiIap2Phase(id: Long, phase: String)

    external fun nativePushVideoFrame(data: ByteArray, ptsUs: Long)

    external fun nativePushVideoFrameWithCodec(data: ByteArray, ptsUs: Long, codec: Int)

    external fun nativePushAudioPcm(pcm: ShortArray, rate: Int, channels: Int)

    external fun nativeStartNavigationAudio(rate: Int, channels: Int)

    external fun nativeStopNavigationAudio()

    external fun nativePushNavigationAudioPcm(pcm: ShortArray, rate: Int, channels: Int)

    // ---- event callback types ----

    interface EventListener {
        fun onState(state: String, detail: String?)

        fun onNightMode(night: Boolean)

        fun onLog(line: String)

        fun onStats(fps: Int, frames: Long, kbps: Long, audioPlaying: Boolean, ducking: Boolean)

        fun onForceKeyFrame()

        fun onPipeline(json: String)

        fun onCarWithNavigation(token: Long, json: String)

        fun onCarWithReopen(attempt: Long)

        fun onMediaKey(usage: Int)

        fun onMicrophonePcm(
            owner: Long,
            token: Long,
            pcm: ByteArray,
            rate: Int,
            end: Boolean,
        )

        fun onVideoCapabilities(hevcAllowed: Boolean)

        fun onIap2Start(id: Long, deviceId: String, deviceName: String)

        fun onIap2Bytes(id: Long, bytes: ByteArray)

        fun onIap2Stop(id: Long)

        fun onDisplaySize(width: Int, height: Int)

        fun onDisplayLayout(
            width: Int,
            height: Int,
            viewX: Int,
            viewY: Int,
            viewWidth: Int,
            viewHeight: Int,
            safeX: Int,
            safeY: Int,
            safeWidth: Int,
            safeHeight: Int,
            drawOutside: Boolean,
        )

        fun onVoiceAssistant()
    }

    interface TouchListener {
        fun onTouch(action: Int, x: Int, y: Int)
    }

    /**
     * This callback set is passed to nativeStart; openTcpFd and openUdpFd return a file descriptor
     * as an Int, and bindTimingFd reports its outcome as a Boolean.
     */
    interface SocketProvider {
        fun bindTimingFd(fd: Int): Boolean

        fun openTcpFd(host: String, port: Int, timeoutMs: Int): Int

        fun openUdpFd(host: String, port: Int): Int
    }
}
