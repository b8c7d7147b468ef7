/*
 * Advertises a _carplay-ctrl._tcp service over NSD for an ephemeral TCP port and waits for the
 * head unit to connect with an HTTP request whose target becomes the current token.
 * ensureRegistered is the entry point: when ssid, network, MAC and name are unchanged it keeps the
 * socket and advertisement, otherwise it unregisters and calls start. start binds the socket,
 * starts one accept thread and submits the registration. Registration status lives in
 * registrationState, guarded by its own lock and stamped with a generation that
 * NsdRegistrationListener compares, so late callbacks from a replaced listener are ignored.
 * Accepted invitations store a HostEndpoint in tokenHolder, which releaseToken and currentToken
 * use without locking.
 */
package app.carplay.discovery

import android.content.Context
import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.SystemClock
import app.bluetooth.SessionCallbackLambda
import app.control.ControlEvent
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicReference

class CarPlayCtrlServer(
    context: Context,
    macSupplier: () -> Any?,
    logger: (String) -> Unit,
    statusSupplier: SessionCallbackLambda,
    // 服务名称提供者
    nameSupplier: () -> Any?
) {

    companion object {
        private const val MAX_HTTP_REQUEST_BYTES = 16 * 1024

        /** 读取请求头：遇到空行即返回，最多读取 16 KiB。 */
        @JvmStatic
        @Throws(UnsupportedEncodingException::class)
        fun readRequestHead(stream: BufferedInputStream): String {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(2048)
            // The size is checked only before each read, so the result can pass 16 KiB by less
            // than one buffer: at 16,383 bytes, one more 2,048-byte read yields up to 18,431.
            while (out.size() < MAX_HTTP_REQUEST_BYTES) {
                val read = try {
                    stream.read(buffer)
                } catch (e: IOException) {
                    // Any read error, including a socket read timeout, ends the loop and returns
                    // what was read so far.
                    break
                }
                if (read < 0) break
                out.write(buffer, 0, read)
                // ISO-8859-1 maps every byte to one char, and the whole buffer is rescanned so a
                // blank line split across two reads is still found; any bytes after it are
                // returned as well.
                val text = out.toString("ISO-8859-1")
                if (text.contains("\r\n\r\n")) {
                    return text
                }
            }
            return out.toString("ISO-8859-1")
        }
    }

    val macSupplier: () -> Any? = macSupplier
    val logger: (String) -> Unit = logger
    val statusSupplier: (ControlEvent) -> Any? = statusSupplier
    val nameSupplier: () -> Any? = nameSupplier

    val nsdManager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    var serverSocket: ServerSocket? = null
    // 接受线程引用：重建 ServerSocket 后避免重复启动多个 accept 线程。
    var acceptThread: Thread? = null
    /**
     * Holds generation, pending and registered, written under its own monitor here and in
     * NsdRegistrationListener.
     */
    val registrationState = RegistrationState()
    var registrationListener: NsdRegistrationListener? = null

    // 保存当前网络身份与服务参数，便于在状态轮询时判断是否需要清理与重新广播。
    var ssid: String? = null
    var network: Network? = null
    var registeredAtMillis: Long = 0L
    var registeredId: String? = null
    var registeredName: String? = null
    // 当前令牌
    val tokenHolder = AtomicReference<HostEndpoint?>(null)

    @Volatile
    var state: Int = 0

    // 无锁释放：仅当当前令牌仍为 token 时清空
    @Suppress("UNCHECKED_CAST")
    fun releaseToken(token: HostEndpoint): Boolean {
        val ref = tokenHolder
        // compareAndSet compares by reference, so only this exact HostEndpoint instance is
        // cleared; the method returns false once another invitation has replaced it or the holder
        // is already null.
        while (!ref.compareAndSet(token, null)) {
            if (ref.get() !== token) {
                return false
            }
        }
        return true
    }

    fun startAcceptThread(socket: ServerSocket) {
        val current = acceptThread
        // A live thread is reused, so repeated calls do not start a second accept loop; the daemon
        // flag keeps the thread from holding the JVM open.
        if (current == null || !current.isAlive) {
            val thread = Thread({ acceptInvitations(socket) }, "carplay-ctrl-accept")
            thread.isDaemon = true
            thread.start()
            acceptThread = thread
        }
    }

    /** 网络或身份未变且注册仍有效时仅确保 accept 线程存活，否则重新注册广播。 */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun ensureRegistered(ssid: String, network: Network?): Boolean {
        // A null network falls back to the stored one.
        val target = network ?: this.network
        val mac = macSupplier() as String
        val name = nameSupplier() as String
        val sameIdentity = this.ssid == ssid && this.network == target &&
            registeredId.equals(mac, ignoreCase = true) && registeredName == name
        // uptimeMillis is monotonic; registeredAtMillis is set when a registration is submitted
        // and again when it succeeds.
        val elapsed = SystemClock.uptimeMillis() - registeredAtMillis
        var socket = serverSocket
        if (socket == null || socket.isClosed) {
            socket = null
        }
        if (socket != null) {
            // Example: with the same identity and a pending registration, an elapsed time of 4,000
            // ms keeps the socket, while 12,000 ms falls through to a fresh registration; a
            // registered state is kept regardless of elapsed time.
            val keep = synchronized(registrationState) {
                sameIdentity && (registrationState.registered ||
                    registrationState.pending && elapsed >= 0L && elapsed < 10_000L)
            }
            if (keep) {
                startAcceptThread(socket)
                return true
            }
        }
        // Switching network drops any token taken on the old one.
        if (this.network != target) {
            tokenHolder.set(null)
        }
        // Unregistering clears pending and registered, which start checks before it submits a new
        // registration.
        if (registrationListener != null) {
            val reason = if (!sameIdentity) "network/identity changed" else "registration/listener unavailable"
            logger("CTRL: 更新 mDNS 注册 reason=$reason network=$target port=${serverSocket?.localPort ?: -1}")
            unregister()
        }
        this.ssid = ssid
        this.network = target
        return start()
    }

    // 当前令牌
    @Suppress("UNCHECKED_CAST")
    fun currentToken(): String? {
        return tokenHolder.get()?.token
    }

    @Synchronized
    fun start(): Boolean {
        var socket = serverSocket
        if (socket != null && socket.isClosed) {
            socket = null
        }
        if (socket == null) {
            socket = try {
                // Port 0 lets the system pick a free port, and that port number is what gets
                // advertised.
                ServerSocket(0).also { serverSocket = it }
            } catch (e: Exception) {
                logger("CTRL: 监听端口创建失败 - ${e.message}")
                return false
            }
        }
        startAcceptThread(socket)
        // An existing or in-flight registration is left alone; only the socket and accept thread
        // are ensured.
        if (registrationState.registered || registrationState.pending) {
            return true
        }
        // Bumping the generation makes callbacks of any earlier listener stale; the new listener
        // carries this value.
        val generation = synchronized(registrationState) {
            registrationState.generation += 1L
            registrationState.pending = true
            registrationState.registered = false
            registrationState.generation
        }
        return try {
            val mac = macSupplier() as String
            val name = nameSupplier() as String
            val info = NsdServiceInfo()
            info.serviceName = name
            info.serviceType = "_carplay-ctrl._tcp"
            info.port = socket.localPort
            info.setAttribute("id", mac)
            info.setAttribute("srcvers", "770.8.1")
            // NsdServiceInfo.setNetwork exists from API 33, so older releases register without
            // pinning the network.
            if (Build.VERSION.SDK_INT >= 33) {
                info.network = network
            }
            val listener = NsdRegistrationListener(this, generation)
            registrationListener = listener
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
            // Stamps the submission time for the 10-second pending window in ensureRegistered.
            registeredAtMillis = SystemClock.uptimeMillis()
            registeredId = mac
            registeredName = name
            // A warning is added to the log when the MAC equals this fixed address.
            val warning = if (mac == "02:00:00:00:00:00") "（⚠ 占位 MAC：车机不会邀请）" else ""
            logger("CTRL: 已监听 :${socket.localPort}，提交广播 _carplay-ctrl._tcp network=$network name=$name id=$mac srcvers=770.8.1$warning")
            true
        } catch (e: Exception) {
            registrationState.reset(generation)
            logger("CTRL: 启动失败 - ${e.message}")
            false
        }
    }

    @Synchronized
    fun stop() {
        // The advertisement is withdrawn first. Closing the socket makes the blocked accept()
        // throw, so the accept loop ends. Clearing ssid and network makes the next
        // ensureRegistered register again.
        unregister()
        ssid = null
        network = null
        runCatching { serverSocket?.close() }
        serverSocket = null
        acceptThread?.interrupt()
        acceptThread = null
        logger("CTRL: 已停止")
    }

    @Synchronized
    fun unregister() {
        synchronized(registrationState) {
            // The generation bump turns any callback still due for the old listener into a stale
            // one; clearing registeredId and registeredName makes the next identity check fail.
            registrationState.generation += 1L
            registrationState.pending = false
            registrationState.registered = false
        }
        val listener = registrationListener
        registrationListener = null
        registeredId = null
        registeredName = null
        if (listener != null) {
            // Exceptions, such as one for a listener NsdManager does not hold, are swallowed.
            runCatching { nsdManager.unregisterService(listener) }
        }
    }

    /** Serves the head unit's connections one at a time until the socket closes. */
    private fun acceptInvitations(server: ServerSocket) {
        // Connections are handled serially on this thread, so a slow peer delays the next one,
        // each blocking read being bounded by 5 seconds; a failing accept, including after close,
        // ends the loop.
        while (!server.isClosed) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                break
            }
            // use closes the socket after each exchange, and an exception is only logged, so the
            // loop keeps serving.
            runCatching { socket.use { handleInvitation(it) } }
                .onFailure { logger("CTRL: 邀请连接出错 - ${it.message}") }
        }
    }

    /**
     * Reads one HTTP request head: a well-formed request line keeps the peer as the inviting host
     * and the request target as its token, emits INVITED and answers 200; anything else gets 400.
     */
    private fun handleInvitation(socket: Socket) {
        // A timeout ends readRequestHead early with a head that lacks the blank line, which then
        // fails validation with 400.
        socket.soTimeout = 5_000
        val head = readRequestHead(BufferedInputStream(socket.getInputStream()))
        // Example: "POST /abc HTTP/1.1" splits into three parts and yields the token "/abc"; a
        // doubled space adds an empty part, giving four parts, so the request is rejected.
        val requestLine = head.substringBefore("\r\n").split(' ')
        // When hostAddress is null, the endpoint gets an empty host.
        val host = socket.inetAddress.hostAddress ?: ""
        val out = socket.getOutputStream()
        if (!head.contains("\r\n\r\n") || requestLine.size != 3 || !requestLine[2].startsWith("HTTP/") ||
            requestLine[1].isEmpty()
        ) {
            logger("CTRL: 忽略格式无效的邀请 from=$host")
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
            out.flush()
            return
        }
        // The token is stored before INVITED is emitted, so the callback can read it through
        // currentToken; a throwing callback does not stop the 200 reply.
        tokenHolder.set(HostEndpoint(host, requestLine[1]))
        logger("CTRL: ✓ 收到车机邀请 ${requestLine[0]} ${requestLine[1]} from=$host")
        runCatching { statusSupplier(ControlEvent.INVITED) }
        out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }
}
