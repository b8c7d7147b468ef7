/*
 * Runs shell commands through the Shizuku binder and reports Shizuku's state to the UI. exec
 * starts an `sh -c` remote process and drains stderr on a daemon thread while it reads stdout. It
 * then waits with a timeout and packs the code and text into ExecResult. execSuspend moves that
 * blocking work onto Dispatchers.IO. isGranted, getStatus and requestPermission2 all ping the
 * binder before checking permission. The binder-facing calls turn failures into false, a -1 result
 * or a fallback phase instead of throwing.
 */
package shizuku.shell

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import java.io.FileInputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.invoke
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuService
import rikka.shizuku.Shizuku

/**
 * Shizuku shell-tools wrapper。
 *
 * 通过 `newProcess` 在 shizuku 用户身份下执行 shell 命令（拥有 shell uid 权限）。
 * 任意外部调用（UI / VM）请用 [execSuspend] 走标准 suspend 路径，禁止在主线程调用 [exec]。
 *
 * 权限请求通过 `requestPermission2(callback)` 回调式。Compose UI 可包 `suspendCoroutine`。
 */
object ShizukuTools {

    /**
     * Used only in the error log text and never reset.
     */
    @Volatile private var mainThreadCalls: Int = 0

    /**
     * Throws only when the current looper is the main looper. The log line shows the first 80
     * characters of cmd and the exception message shows the first 60.
     */
    internal fun checkNotMainThread(cmd: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mainThreadCalls++
            Log.e(
                "ShizukuTools",
                "主线程调用 shell（第 $mainThreadCalls 次）cmd=${cmd.take(80)}——必须切到后台线程",
            )
            throw IllegalStateException("ShizukuTools.exec 禁止主线程调用（cmd=${cmd.take(60)}）")
        }
    }

    /**
     * 同步执行 shell 命令（可能阻塞数百毫秒）。**禁止主线程调用** —— 请用 [execSuspend]。
     */
    fun exec(cmd: String, timeoutMs: Long = 8_000, callback: (() -> Boolean)? = null): ExecResult {
        // With no binder, this returns -1 before any process is started.
        val binder = Shizuku.getBinder() ?: return ExecResult(-1, "", "Shizuku 未连接")
        return try {
            val service = IShizukuService.Stub.asInterface(binder)

            // The callback is checked after the binder lookup but before the process starts, so a
            // false answer means nothing runs.
            if (callback != null && !callback()) {
                return ExecResult(-1, "", "启动请求已失效")
            }

            // Passing the whole command to `sh -c` lets the shell interpret any pipes, redirects
            // and quoting in cmd.
            val digits = arrayOf("sh", "-c", cmd)
            val process: IRemoteProcess = service.newProcess(digits, null, null)

            // stderr 在后台线程读取，避免与 stdout 互相阻塞
            val errBuf = AtomicReference<ByteArray?>(null)
            // If stderr were read only after stdout, a process that fills the stderr pipe could
            // block and stdout would never reach EOF. A failed read is swallowed, so errBuf stays
            // null and err becomes empty.
            val errThread = Thread {
                runCatching {
                    process.errorStream.use { stream ->
                        errBuf.set(FileInputStream(stream.fileDescriptor).readBytes())
                    }
                }
            }.apply { isDaemon = true; start() }

            // This blocks until the process closes stdout, so the timeout below only starts
            // counting after stdout has ended.
            val std = runCatching {
                process.inputStream.use { stream ->
                    String(FileInputStream(stream.fileDescriptor).readBytes(), Charsets.UTF_8).trim()
                }
            }.getOrElse { "" }

            val finished = runCatching {
                process.waitForTimeout(timeoutMs, TimeUnit.MILLISECONDS.toString())
            }.getOrElse { false }

            // A process that is still running after timeoutMs is destroyed.
            if (!finished) runCatching { process.destroy() }

            // This waits at most one second for stderr. If the thread is still reading, err comes
            // out empty.
            runCatching { errThread.join(1000) }

            // A failed exitValue call also yields -1, so that value cannot be told apart from a
            // real exit code of -1.
            val code = runCatching { process.exitValue() }.getOrElse { -1 }
            val errBytes = errBuf.get()
            val err = if (errBytes != null) {
                String(errBytes, Charsets.UTF_8).trim()
            } else {
                ""
            }

            ExecResult(code, std, err)
        } catch (e: Throwable) {
            ExecResult(-1, "", "命令执行失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Shizuku shell 命令的标准入口 —— 自带 IO 线程调度 + 主线程保护，**外部调用请用这个**。 */
    suspend fun execSuspend(command: String, timeoutMs: Long = 8_000L): ExecResult {
        // Invoking the dispatcher works like withContext: the caller suspends and resumes on its
        // own dispatcher with the result.
        return Dispatchers.IO {
            // 兜底二次保险 —— 切到 IO 后再确认 exec 不在主线程
            checkNotMainThread(command)
            exec(command, timeoutMs)
        }
    }
    /** Shizuku binder 存活 + 已授权。 */
    fun isGranted(): Boolean =
        runCatching { Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }
            .getOrElse { false }

    /** 启动 / 唤起 Shizuku Manager App（用户授权 / 释放 / 重启 的入口）。 */
    fun startManager(context: Context): Boolean = runCatching {
        // Returns false when the package has no launch intent. NEW_TASK lets a non-Activity
        // context start the activity.
        val intent = context.packageManager
            .getLaunchIntentForPackage("moe.shizuku.privileged.api")
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ?: return@runCatching false
        context.startActivity(intent); true
    }.getOrDefault(false)

    /** 打开 Shizuku 下载页（未安装 Manager 时的引导）。 */
    fun openDownloadPage(context: Context) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/RikkaApps/Shizuku/releases/latest"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /** 请求 Shizuku 授权，结果通过回调返回（已授权时直接回调 true）。 */
    fun requestPermission2(callback: (Boolean) -> Unit) {
        runCatching {
            if (!Shizuku.pingBinder()) {
                callback(false); return
            }
            if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                callback(true); return
            }
            // The listener is registered before the request so that the result cannot arrive
            // unobserved.
            val listener = PermissionResultListener(callback)
            Shizuku.addRequestPermissionResultListener(listener)
            try {
                Shizuku.requestPermission(201)
            } catch (error: RemoteException) {
                throw RuntimeException(error)
            }
        }.onFailure { callback(false) }
    }

    /** 把将要执行的 shell 命令记进会话调试日志。 */
    fun logCommand(cmd: String) {
        // Shows at most 200 characters, and the escaped dollar prints a literal "$ ". This call is
        // not guarded by runCatching.
        io.github.alletro.session.SessionManager.logDebug("SHIZUKU: \$ ${cmd.take(200)}")
    }

    /** Shizuku 状态粗粒度枚举（UI 用）。 */
    fun getStatus(context: Context): ShizukuPhase {
        // A dead binder is classed as NotRunning or NotInstalled before any permission check.
        val running = runCatching { Shizuku.pingBinder() }.getOrElse { false }
        if (!running) {
            val installed = runCatching {
                // Package info lookup serves as the install test. A failed lookup is caught and
                // counts as not installed.
                context.packageManager.getPackageInfo("moe.shizuku.privileged.api", 0); true
            }.getOrElse { false }
            return if (installed) ShizukuPhase.NotRunning else ShizukuPhase.NotInstalled
        }
        val granted = runCatching {
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrElse { false }
        return if (granted) ShizukuPhase.Ready else ShizukuPhase.NotGranted
    }
}
