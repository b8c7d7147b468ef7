/*
 * Captures phone audio and streams it to the car. start connects to the shell service, swaps in a
 * new Pump under the object lock, and asks for split capture. Media goes to the native core;
 * navigation audio goes through a gate. Each stream is read on its own daemon thread until its
 * Pump stops being live.
 */
package io.github.alletro.carui

import android.content.Context
import android.os.Binder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import io.github.alletro.spike.SpikeShell
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * 手机声音送车机：经 Shizuku 壳服务采集手机播放的声音（48 kHz 立体声 16 位 PCM），媒体声音
 * 推给原生核心（nativePushAudioPcm）；地图应用的导航声音另走一路，经 [NavigationPcmGate]
 * 分段后由 [CarAudioCaptureStartLockedSink] 推给原生导航音频。
 */
object CarAudioCapture {
    /** 一次采集；被替换或停止后 [live] 为 false，迟到的数据不再推出。 */
    class Pump {
        /**
         * Reader threads check this flag before each read and again before pushing.
         */
        val live = AtomicBoolean(true)
        /**
         * This Binder is passed to SpikeShell as the capture's owner.
         */
        val owner = Binder()
    }

    /** 当前这次采集；读写都在本对象的锁内。 */
    @Volatile
    var pump: Pump? = null
        private set

    /** 开始采集：壳服务连不上时如实返回原因（声音留在手机上）。 */
    suspend fun start(context: Context): String {
        val shell = SpikeShell.connect(context)
        if (!SpikeShell.isConnected()) return "无法采集手机声音：$shell"
        val next = Pump()
        // The old Pump is marked dead and replaced in one locked step, so only the newest capture
        // pushes data.
        synchronized(this) {
            pump?.live?.set(false)
            pump = next
        }
        // The uid is -1 when no map app is selected or the lookup fails.
        val navigationUid = MapApps.selected(context)
            ?.let { runCatching { context.packageManager.getApplicationInfo(it.packageName, 0).uid }.getOrNull() } ?: -1
        val split = runCatching { SpikeShell.startSplitAudioCapture(next.owner, navigationUid) }.getOrNull()
        // If split capture failed, a single capture is tried. If that also fails, stop() clears
        // the Pump.
        val media = split?.getOrNull(0) ?: runCatching { SpikeShell.startAudioCapture(next.owner) }.getOrNull()
            ?: return "无法采集手机声音：${SpikeShell.audioCaptureStatus()}".also { stop() }
        read(next, media, "alletro-audio-media") { RustCoreBridge.nativePushAudioPcm(it, 48000, 2) }
        // Without a second descriptor only media is captured.
        val navigation = split?.getOrNull(1) ?: return "手机声音采集开始（不分导航声音）"
        val gate = NavigationPcmGate(CarAudioCaptureStartLockedSink(next))
        read(next, navigation, "alletro-audio-nav", gate::close) { gate.accept(it, SystemClock.elapsedRealtime()) }
        return "手机声音采集开始（导航声音 uid=$navigationUid 单独送出）"
    }

    /** 停止采集；迟到的数据由 live 挡下。 */
    fun stop() {
        synchronized(this) {
            pump?.live?.set(false)
            pump = null
        }
        runCatching { SpikeShell.stopAudioCapture() }
    }

    /** 从 [fd] 读 PCM，10 ms 一块交给 [push]，直到 [current] 不再 live 或管道关闭。 */
    private fun read(current: Pump, fd: ParcelFileDescriptor, name: String, onEnd: () -> Unit = {}, push: (ShortArray) -> Unit) {
        thread(name = name, isDaemon = true) {
            // 48 samples per ms × 2 channels × 2 bytes × 10 ms gives 1920 bytes per block.
            val bytes = ByteArray(48 * 2 * 2 * 10)
            ParcelFileDescriptor.AutoCloseInputStream(fd).use { input: InputStream ->
                while (current.live.get()) {
                    // A read exception is treated like end of stream.
                    val n = runCatching { input.read(bytes) }.getOrDefault(-1)
                    if (n < 0) break
                    // An odd byte count drops the trailing byte: 1921 bytes give 960 samples.
                    val samples = ShortArray(n / 2)
                    ByteBuffer.wrap(bytes, 0, samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
                    // Live is checked again after the blocking read, so data read after a stop or
                    // replacement is discarded.
                    if (samples.isNotEmpty() && current.live.get()) push(samples)
                }
            }
            // onEnd runs after the stream is closed, whatever ended the loop.
            onEnd()
            SessionManager.log("CARUI-AUDIO: $name 结束")
        }
    }
}
