/*
 * A plain stand-in for Shizuku's server (the privileged process that the Shizuku manager app,
 * moe.shizuku.privileged.api, starts with shell rights), another program that is not on this
 * machine. A run or a test hands its binder to the real dev.rikka.shizuku library the way the
 * manager app does (the library's binder-received path, Shizuku.onBinderReceived); the program's
 * own code never names it. It answers the library's attach with its version, uid and whether this
 * app is allowed; runs newProcess commands with this machine's shell (what only Android has fails
 * here with the shell's own error); answers a permission request as the manager does once the user
 * has chosen ([userAllows]); and starts a user service in this process from the component the
 * library sends, constructing it with a Context as Shizuku does, and hands its binder back.
 */
package stubs.shizuku

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.ShizukuApiConstants

class ShizukuServer(
    private val context: Context,
    /** What the user answers in the manager's permission dialog. */
    @Volatile var userAllows: Boolean = true,
) : IShizukuService.Stub() {

    @Volatile
    var granted = false
        private set

    private val applications = mutableListOf<IShizukuApplication>()
    private val userServices = LinkedHashMap<String, IBinder>()
    private val properties = HashMap<String, String>()

    override fun getVersion(): Int = ShizukuApiConstants.SERVER_VERSION

    override fun getUid(): Int = SHELL_UID

    override fun checkPermission(permission: String?): Int = PackageManager.PERMISSION_GRANTED

    /** Starts [cmd] with this machine's shell; its output and error streams are FIFOs the caller reads. */
    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        val work = File.createTempFile("shizuku-process", "").apply { delete(); mkdirs() }
        val out = File(work, "out").also(::mkfifo)
        val err = File(work, "err").also(::mkfifo)
        val builder = ProcessBuilder(listOf("sh", "-c", "exec >\"$1\" 2>\"$2\"; shift 2; exec \"$@\"", "sh", out.path, err.path) + cmd)
        env?.forEach { pair -> pair.split('=', limit = 2).let { if (it.size == 2) builder.environment()[it[0]] = it[1] } }
        dir?.let { builder.directory(File(it)) }
        return RemoteProcess(builder.start().also { it.outputStream.close() }, out, err, work)
    }

    override fun getSELinuxContext(): String = "u:r:shell:s0"

    override fun getSystemProperty(name: String, defaultValue: String?): String? = properties[name] ?: defaultValue

    override fun setSystemProperty(name: String, value: String) {
        properties[name] = value
    }

    /** Creates the user service named by the args' component in this process and hands it to [conn]. */
    override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
        val component = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)
            ?: return -1
        val tag = options.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG) ?: component.className
        if (options.getBoolean(ShizukuApiConstants.USER_SERVICE_ARG_NO_CREATE) && tag !in userServices) return -1
        val service = synchronized(userServices) {
            userServices.getOrPut(tag) {
                val type = Class.forName(component.className)
                val instance = runCatching { type.getConstructor(Context::class.java).newInstance(context) }
                    .getOrElse { type.getConstructor().newInstance() }
                instance as IBinder
            }
        }
        conn.connected(service)
        return 0
    }

    override fun removeUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
        val component = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)
        val tag = options.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG) ?: component?.className
        synchronized(userServices) { userServices.remove(tag) } ?: return -1
        conn.died()
        return 0
    }

    /** The manager shows its dialog; the user's answer goes back to every attached client from the server's own thread. */
    override fun requestPermission(requestCode: Int) {
        granted = userAllows
        val reply = Bundle().apply {
            putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, granted)
            putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_IS_ONETIME, false)
        }
        val clients = synchronized(applications) { applications.toList() }
        thread(name = "shizuku-permission") { clients.forEach { it.dispatchRequestPermissionResult(requestCode, reply) } }
    }

    override fun checkSelfPermission(): Boolean = granted

    override fun shouldShowRequestPermissionRationale(): Boolean = !userAllows

    /** The library attaches right after it receives the binder; the reply tells it who the server is. */
    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        synchronized(applications) { applications += application }
        application.bindApplication(
            Bundle().apply {
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
                putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, getSELinuxContext())
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
            },
        )
    }

    override fun exit() = Unit

    override fun attachUserService(binder: IBinder?, options: Bundle?) = Unit

    override fun dispatchPackageChanged(intent: Intent?) = Unit

    override fun isHidden(uid: Int): Boolean = false

    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = Unit

    override fun getFlagsForUid(uid: Int, mask: Int): Int = 0

    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = Unit

    /** One started command; its streams open when the caller opens them, as pipes do. */
    private class RemoteProcess(
        private val process: Process,
        private val out: File,
        private val err: File,
        private val work: File,
    ) : IRemoteProcess.Stub() {
        override fun getOutputStream(): ParcelFileDescriptor? = null

        override fun getInputStream(): ParcelFileDescriptor = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)

        override fun getErrorStream(): ParcelFileDescriptor = ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY)

        override fun waitFor(): Int = process.waitFor().also { work.deleteRecursively() }

        override fun exitValue(): Int = process.exitValue().also { work.deleteRecursively() }

        override fun destroy() {
            process.destroy()
        }

        override fun alive(): Boolean = process.isAlive

        override fun waitForTimeout(timeout: Long, unit: String): Boolean = process.waitFor(timeout, TimeUnit.valueOf(unit))
    }

    private companion object {
        const val SHELL_UID = 2000

        fun mkfifo(file: File) {
            check(ProcessBuilder("mkfifo", file.path).start().waitFor() == 0) { "mkfifo ${file.path}" }
        }
    }
}
