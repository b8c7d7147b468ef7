/*
 * Streams microphone PCM from the head unit into the phone's speech recognizer and publishes what
 * it hears through state. receive opens a new recognition whenever the token changes. open then
 * swaps in a fresh ExternalPcmQueue and starts a daemon thread that copies queued packets into the
 * write end of a pipe. It also posts to the main thread the creation of a SpeechRecognizer that
 * reads the other end. Each Listener is bound to the queue it was created with, so reports from a
 * recognition that has been replaced fail the queue identity check. receive, cancel and the
 * Listener's publish all hold the same object monitor.
 */
package io.github.alletro.carui

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import io.github.alletro.session.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.concurrent.thread

/**
 * 车机麦克风语音字幕验证：车机送来的 16 kHz PCM 经 [ExternalPcmQueue] 写进管道，交给手机的
 * 语音识别器（SpeechRecognizer 的外部音频源），识别出的文字显示在语音面板上，可发给小爱。
 */
object CarSpeechValidation {
    /**
     * One snapshot for the speech panel. bytesWritten counts only bytes copied for the current
     * queue. final becomes true only when onResults delivers non-empty text, and onError resets it
     * to false.
     */
    data class State(
        val message: String = "",
        val active: Boolean = false,
        val final: Boolean = false,
        val text: String = "",
        val bytesWritten: Long = 0L,
    )

    /**
     * Every field is replaced as a whole through value or update, so readers never see a
     * half-applied change.
     */
    val state = MutableStateFlow(State())

    /**
     * Identifies the recognition in progress, and a different token in receive opens a new one.
     * cancel leaves the token unchanged, so a later packet with the same token reopens because the
     * queue is null.
     */
    private var token = 0L
    /**
     * The copying thread reads this field outside the lock (queue === packets), which is why it is
     * volatile. Null means no recognition is open.
     */
    @Volatile
    private var queue: ExternalPcmQueue? = null
    /**
     * Both recognizer and source are only read or written inside main.post blocks, which keeps
     * them on the main thread.
     */
    private var recognizer: SpeechRecognizer? = null
    private var source: ParcelFileDescriptor? = null
    /**
     * Every recognizer operation goes through this main-looper handler, in the order the posts
     * were made.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 一段车机麦克风 PCM；[isCurrent] 不成立（会话已换）时丢弃。新 token 开始一次新的识别。 */
    @Synchronized
    fun receive(context: Context, token: Long, pcm: ByteArray, rate: Int, end: Boolean, isCurrent: () -> Boolean) {
        // The check runs before any state change, so a packet from a replaced session leaves the
        // current recognition untouched.
        if (!isCurrent()) return
        // Reopens on a new token, or after cancel has cleared the queue. Further packets with the
        // same token continue the recognition already open.
        if (token != this.token || queue == null) {
            this.token = token
            // The application context is passed because the recognizer created later can outlive
            // the caller's context.
            open(context.applicationContext, rate)
        }
        val packets = queue ?: return
        // Empty packets are skipped but still reach the end check below, so a packet that only
        // carries end closes the stream. A packet the queue refuses is logged with its size and
        // dropped.
        if (pcm.isNotEmpty() && !packets.offer(pcm, rate)) {
            SessionManager.log("SPEECH: 丢弃车机语音包 ${pcm.size}B rate=$rate")
        }
        if (end) packets.end()
    }

    /** 取消或关闭：停掉识别与写入，面板随空消息隐藏。 */
    @Synchronized
    fun cancel() {
        // The old queue is cancelled under the lock, so no later receive can add to it.
        queue?.cancel()
        queue = null
        // Posted after any pending start from open. Because the handler runs posts in order, a
        // recognizer that was still queued is created and then destroyed here, not left running.
        main.post {
            recognizer?.destroy()
            recognizer = null
            runCatching { source?.close() }
            source = null
        }
        state.value = State()
    }

    /** 把识别出的最终文字发给小爱（手机屏上）；结果写进面板消息。 */
    fun sendFinalText(context: Context) {
        val text = state.value.text
        // Any exception from the send becomes a failure message. Only message changes; text,
        // active and final stay as they were.
        val message = runCatching { XiaoAiTextBridge.send(context, text) }
            .fold({ "已发送给小爱：$text" }, { "发送失败：${it.message}" })
        state.update { it.copy(message = message) }
    }

    private fun open(context: Context, rate: Int) {
        // The previous writer thread and Listener keep their old queue reference, so once queue is
        // replaced their updates fail the identity check.
        queue?.cancel()
        val packets = ExternalPcmQueue()
        queue = packets
        state.value = State(message = "正在识别车机语音（${rate}Hz）", active = true)
        // The read end goes to the recognizer through the intent, and the write end goes to the
        // copying thread. The read end is closed later, when a new recognizer replaces it or
        // cancel runs.
        val (read, write) = ParcelFileDescriptor.createPipe()
        thread(name = "alletro-speech-pcm", isDaemon = true) {
            // AutoCloseOutputStream closes the write end when the loop leaves the use block.
            ParcelFileDescriptor.AutoCloseOutputStream(write).use { out ->
                while (!packets.drained()) {
                    val pcm = packets.poll() ?: continue
                    // A failed write, for example after the reader side is closed, cancels this
                    // queue.
                    runCatching { out.write(pcm) }.onFailure { packets.cancel() }
                    // Counts only while this queue is still current, so a replaced thread cannot
                    // add to the new recognition's total. For example, three 640-byte packets give
                    // 1920.
                    state.update { if (queue === packets) it.copy(bytesWritten = it.bytesWritten + pcm.size) else it }
                }
            }
        }
        // The extras pass mono 16-bit PCM at the caller's rate, read from the pipe's read end
        // instead of the microphone, with partial results turned on.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, read)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, rate)
        // 识别器只能在主线程创建和使用。
        main.post {
            // Any earlier recognizer is destroyed and its pipe end closed before the new read end
            // is stored.
            recognizer?.destroy()
            runCatching { source?.close() }
            source = read
            val speech = SpeechRecognizer.createSpeechRecognizer(context)
            recognizer = speech
            // The listener is tied to this queue, so its callbacks affect state only while this
            // recognition is current.
            speech.setRecognitionListener(Listener(packets))
            speech.startListening(intent)
        }
    }

    /** 识别器的回报：只认仍是当前这次识别（[packets]）的。 */
    private class Listener(private val packets: ExternalPcmQueue) : RecognitionListener {
        private fun publish(change: (State) -> State) {
            // Uses the same monitor as the @Synchronized methods. A result therefore cannot land
            // between cancel clearing the queue and resetting the state.
            synchronized(CarSpeechValidation) { if (queue === packets) state.update(change) }
        }

        /**
         * Takes the first candidate of the recognition list. A missing bundle or list gives empty
         * text.
         */
        private fun best(results: Bundle?): String =
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

        override fun onPartialResults(partialResults: Bundle?) {
            val text = best(partialResults)
            // Empty partial results are ignored, so the panel keeps the last non-empty text.
            if (text.isNotEmpty()) publish { it.copy(text = text) }
        }

        override fun onResults(results: Bundle?) {
            val text = best(results)
            // The recognition is over, so the queue is stopped and no more PCM is copied for this
            // token.
            packets.cancel()
            publish {
                it.copy(
                    message = if (text.isEmpty()) "没有识别出文字" else "识别完成",
                    active = false,
                    final = text.isNotEmpty(),
                    text = text,
                )
            }
        }

        override fun onError(error: Int) {
            // The recognizer's error code is shown unchanged, and the last partial text stays in
            // state.
            packets.cancel()
            publish { it.copy(message = "识别失败（错误 $error）", active = false, final = false) }
        }

        /**
         * The remaining callbacks are not needed for the panel.
         */
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }
}
