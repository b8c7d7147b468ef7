/*
 * Runs as a standalone entry point that opens, or only probes, a Bluetooth discoverable window for
 * the device named by the first argument. It builds a system Context through ActivityThread
 * reflection and wraps it in an adapter port for the session. The window's timeout runs on a
 * daemon scheduler, and a second daemon thread ends the window once standard input yields a byte
 * or closes. Whichever happens first releases the latch the main thread waits on. When a session
 * was created, the finally block ends the window again and prints an END line.
 */
package io.github.alletro.spike

import android.content.Context
import android.os.Looper
import android.util.Log
import app.bluetooth.discovery.DiscoverableController as DiscoverySession
import java.io.Closeable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal object BluetoothDiscoveryWatchdog {

  @JvmStatic
  fun main(args: Array<String>) {
    // With no arguments the process returns without printing anything.
    val stopDevice = args.getOrNull(0) ?: return
    val result = AtomicReference<String?>(null)
    val scheduler = Executors.newSingleThreadScheduledExecutor { work ->
      Thread(work, "bt-discovery-lease").apply { isDaemon = true }
    }
    var session: DiscoverySession? = null
    var nativeStatus: String? = null
    try {
      // Prepares a main looper for this process before the system ActivityThread is created.
      Looper.prepareMainLooper()
      val activityThread = Class.forName("android.app.ActivityThread")
      val systemMain = activityThread.getMethod("systemMain")
      val thread = systemMain.invoke(null)
      val getSystemContext = activityThread.getMethod("getSystemContext")
      val context = getSystemContext.invoke(thread) as Context
      val port = ShellBluetoothDiscovery.AdapterPort(context)

      // Probe mode prints the adapter mode and timeout, then returns. The finally block prints no
      // END line here because no session exists yet.
      if (stopDevice == "--probe") {
        println("OK mode=${port.mode()} timeout=${port.timeoutSeconds()}s")
        return
      }

      // A missing or non-numeric second argument throws here, and the catch below prints it as an
      // ERR line.
      val timeoutSeconds = args.getOrNull(1)
        ?.toIntOrNull()
        ?: error("缺少窗口时长")
      val allowed = CountDownLatch(1)
      val owner = DiscoverySession(
        port,
        { timeoutMillis: Long, boundary: Runnable? ->
          // 定时执行关闭动作，结束后放行主线程等待。
          val task = scheduler.schedule(
            Runnable {
              try {
                boundary?.run()
              } finally {
                allowed.countDown()
              }
            },
            timeoutMillis,
            TimeUnit.MILLISECONDS,
          )
          // The returned Closeable cancels the pending timeout without interrupting it if it is
          // already running.
          Closeable { task.cancel(false) }
        },
        { status: String ->
          result.set(status)
          Log.i("AlleTro-BT-Discovery", status)
        },
      )
      session = owner
      val accepted = owner.startWindow(timeoutSeconds, stopDevice)
      println(accepted)
      System.out.flush()
      if (accepted.startsWith("OK")) {
        // 标准输入关闭或有输入时结束窗口。
        Thread(
          {
            try {
              System.`in`.read()
            } finally {
              owner.endWindow(stopDevice)
              allowed.countDown()
            }
          },
          "bt-discovery-owner",
        ).apply { isDaemon = true }.start()
        // Waits at most the window plus two seconds, so a 120 s window waits up to 122 s.
        allowed.await(timeoutSeconds + 2L, TimeUnit.SECONDS)
      }
    } catch (error: Throwable) {
      // Prefers the cause's message, so a reflective failure reports the underlying error.
      println("ERR 可发现守护进程：${error.cause?.message ?: error.message}")
    } finally {
      nativeStatus = session?.endWindow(stopDevice)
      if (session != null) {
        // Prints the last status from the callback, falling back to what endWindow returned.
        println("END ${result.get() ?: nativeStatus}")
      }
      scheduler.shutdownNow()
    }
  }
}
