/*
 * Exercises the CarPlay discovery pieces against a fake head unit and Robolectric's shadows. The
 * tests cover the mDNS browser and its record cache, the control server that takes the car's
 * invitation, the Wi-Fi joiner's request and its timeout, and the Bluetooth guard dropping
 * hands-free. CarNetworkSystem stands in for the system side: it builds a loopback car network and
 * answers network requests and NSD registrations. Resources are collected in `closing` and closed
 * after each test, and log lines land in `logs`, where assertions look for expected entries.
 */
package app.carplay.discovery

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.net.ConnectivityManager
import android.os.IBinder
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import app.bluetooth.SessionCallbackLambda
import app.bluetooth.discovery.BluetoothGuard
import app.bluetooth.discovery.BluetoothProfiles
import app.prefs.SettingsStore
import io.github.alletro.AlleTroApp
import io.github.alletro.session.Attempt
import io.github.alletro.session.SessionKey
import io.github.alletro.session.SessionManager
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import mdns.MdnsBrowser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import stubs.headunit.HeadUnit

/**
 * Robolectric supplies the shadowed system services, the shadowed clock and the main looper that
 * these tests advance by hand.
 */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A copy-on-write list, so appends coming from any thread are safe while an assertion iterates
     * it.
     */
    private val logs = CopyOnWriteArrayList<String>()
    /**
     * Closed in the order added after each test, whether or not the test passed.
     */
    private val closing = ArrayList<AutoCloseable>()

    @After
    fun close() {
        // Closes head units and control servers, then idles the main looper so callbacks posted by
        // stopping them run before the next test.
        closing.forEach { it.close() }
        ShadowLooper.idleMainLooper()
    }

    /**
     * The instance name takes the nanosecond clock modulo 100000; for example, a clock ending in
     * …1234567 gives "Car-34567". Successive head units therefore usually differ in name.
     */
    private fun headUnit() = HeadUnit(instance = "Car-${System.nanoTime() % 100000}").also { closing += it }

    /**
     * Builds a control server that logs into `logs` for the given attempt, and schedules its stop
     * for the end of the test.
     */
    private fun ctrlServer(attempt: Long) = CarPlayCtrlServer(
        app, { "0A:1B:2C:3D:4E:5F" }, { logs += it }, SessionCallbackLambda(attempt, 4), { "AlleTro" },
    ).also { server -> closing += AutoCloseable { server.stop() } }

    /** The browser asks `_airplay._tcp` over multicast on the car's interface and gets the head unit's endpoint. */
    @Test
    fun mdnsFindsTheHeadUnit() {
        val car = headUnit()
        val network = CarNetworkSystem.carNetwork(app)
        // Browses for up to 3 s on the loopback car network. The predicate compares against the
        // lowercased instance name, and `!!` fails the test if nothing is found in time.
        val endpoint = runBlocking {
            MdnsBrowser(app) { logs += it }.discover(network, 3_000L, true) { it.instance.startsWith(car.instance.lowercase()) }
        }!!
        // The endpoint's host is the loopback address, because the head unit answers on this
        // machine.
        assertEquals("127.0.0.1", endpoint.host)
        assertEquals(car.port, endpoint.port)
        assertEquals(car.model, endpoint.model)
        assertTrue(logs.any { it.startsWith("MDNS: ✓ ") })
    }

    /**
     * The record cache: a PTR alone makes it ask for the instance's SRV and TXT, a response cut
     * short changes nothing, and a goodbye (TTL 0) lets the service go a second later.
     */
    @Test
    fun mdnsCacheRules() {
        // A browser built without a network, fed hand-made packets through onPacket so that its
        // cache can be checked directly.
        val cache = MdnsBrowser(20)
        val ptr = dnsRecord("_airplay._tcp.local", 12, 120, dnsName("car._airplay._tcp.local"))
        val srv = { ttl: Int -> dnsRecord("car._airplay._tcp.local", 33, ttl, byteArrayOf(0, 0, 0, 0, 0x1b, 0x58) + dnsName("car.local")) }
        val a = dnsRecord("car.local", 1, 120, byteArrayOf(127, 0, 0, 1))
        val full = dnsResponse(ptr, srv(120), a)
        // The length passed is 3 bytes short of the full packet, cutting its last record; only the
        // initial browse question remains pending.
        cache.onPacket(full.size - 3, 0, full)
        assertEquals(listOf(Question("_airplay._tcp.local", 12)), cache.pendingQuestions())
        val browse = dnsResponse(ptr)
        cache.onPacket(browse.size, 0, browse)
        // Once a PTR is known, the cache asks for the instance's SRV.
        assertTrue(Question("car._airplay._tcp.local", 33) in cache.pendingQuestions())
        cache.onPacket(full.size, 0, full)
        // With PTR, SRV and A records, the cache yields a full endpoint, including the target host
        // name and its one address.
        assertEquals(Endpoint("127.0.0.1", 7000, "car._airplay._tcp.local", null, "car.local", listOf("127.0.0.1")), cache.findCandidate { true })
        val goodbye = dnsResponse(srv(0))
        cache.onPacket(goodbye.size, 0, goodbye)
        // A goodbye with TTL 0 expires the record after a second, so 1001 ms on the shadowed clock
        // is just past that point.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_001))
        assertNull(cache.findCandidate { true })
    }

    /**
     * Encodes each label as a length byte plus its bytes, and ends with a zero byte; "car.local"
     * becomes 3,c,a,r,5,l,o,c,a,l,0, which is 11 bytes.
     */
    private fun dnsName(name: String): ByteArray =
        name.split('.').fold(ByteArray(0)) { out, label -> out + label.length.toByte() + label.toByteArray() } + 0

    /**
     * Lays out a record as: owner name, a two-byte type (high byte 0), a two-byte class, a
     * four-byte TTL, a two-byte data length, then the data. For srv(120), the data is 6 + 11 = 17
     * bytes.
     */
    private fun dnsRecord(owner: String, type: Int, ttl: Int, data: ByteArray): ByteArray =
        dnsName(owner) + byteArrayOf(0, type.toByte(), 0, 1) +
            java.nio.ByteBuffer.allocate(6).putInt(ttl).putShort(data.size.toShort()).array() + data

    /**
     * Prepends a 12-byte header whose eighth byte is the record count, so only up to 255 records
     * fit.
     */
    private fun dnsResponse(vararg records: ByteArray): ByteArray =
        byteArrayOf(0, 0, 0x84.toByte(), 0, 0, 0, 0, records.size.toByte(), 0, 0, 0, 0) + records.fold(ByteArray(0)) { out, r -> out + r }

    /** The head unit invites on the advertised port: the server keeps the host and token, the attempt reaches CTRL_INVITED. */
    @Test
    fun invitationIsKept() {
        val attempt = 9_001L
        SessionManager.tracker.attempts.addFirst(Attempt(attempt, "test", "generic", SystemClock.elapsedRealtime()))
        val server = ctrlServer(attempt)
        val network = CarNetworkSystem.carNetwork(app)
        // Registers on a loopback car network, and registered() then plays the system confirming
        // it and returns the advertised port.
        assertTrue(server.ensureRegistered("CarHotspot", network))
        val port = CarNetworkSystem.registered(app, server.registrationListener!!)
        assertTrue(server.registrationState.registered)

        assertEquals("HTTP/1.1 200 OK", headUnit().invite(port))
        // The head unit invited from loopback, so the kept token's host is 127.0.0.1.
        assertEquals("127.0.0.1", server.tokenHolder.get()!!.host)
        assertEquals("/ctrl-int/1/connect", server.currentToken())
        val reached = SessionManager.tracker.attempts.first().reached
        assertTrue(SessionKey.CTRL_REGISTERED in reached && SessionKey.CTRL_INVITED in reached)
        // A network change drops the invitation.
        server.ensureRegistered("CarHotspot", CarNetworkSystem.carNetwork(app))
        assertNull(server.currentToken())
    }

    /** A request that is not an HTTP request head is answered 400 and leaves no invitation. */
    @Test
    fun malformedInvitationIsRefused() {
        val server = ctrlServer(1L)
        // Started directly, without registering, since only the socket's handling of a bad request
        // is under test.
        assertTrue(server.start())
        val port = server.serverSocket!!.localPort
        val status = Socket("127.0.0.1", port).use { socket ->
            socket.soTimeout = 5_000
            // "HELLO" plus a blank line is a complete head that is not an HTTP request line.
            socket.getOutputStream().write("HELLO\r\n\r\n".toByteArray())
            socket.getInputStream().bufferedReader().readLine()
        }
        assertEquals("HTTP/1.1 400 Bad Request", status)
        assertNull(server.currentToken())
        assertTrue(logs.any { it.startsWith("CTRL: 忽略格式无效的邀请") })
    }

    /** The system answers the local-only Wi-Fi request: the join returns the car's network and binds the process to it. */
    @Test
    fun hotspotJoinBindsTheCarNetwork() {
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val joiner = WifiJoiner(app, { logs += it }, { true }, { Unit })
        val result = runBlocking {
            // acquireNetwork waits for the system's answer, so it runs on the IO dispatcher while
            // this thread plays the system.
            val join = async(Dispatchers.IO) { joiner.acquireNetwork("CarHotspot", "12345678", { null }, { null }, { null }) }
            // Polls until the joiner has filed its network request; the program's own
            // network-change callback is excluded by requests().
            while (CarNetworkSystem.requests(cm).isEmpty()) Thread.sleep(20)
            // single() also checks that exactly one request was made.
            val network = CarNetworkSystem.makeAvailable(app, CarNetworkSystem.requests(cm).single())
            assertEquals(Joined(network), join.await())
            network
        }
        assertEquals(result, joiner.currentNetwork(true))
        // Joining must also bind the whole process to the car network.
        assertEquals(result, cm.boundNetworkForProcess)
        assertTrue(logs.any { "verified=true" in it })
    }

    /** No answer to the Wi-Fi request within its 60 s: the request is withdrawn and the reason is a timeout. */
    @Test
    fun hotspotJoinTimesOut() {
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val joiner = WifiJoiner(app, { logs += it }, { true }, { Unit })
        val result = runBlocking {
            val join = async(Dispatchers.IO) { joiner.acquireNetwork("CarHotspot", "12345678", { null }, { null }, { null }) }
            while (CarNetworkSystem.requests(cm).isEmpty()) Thread.sleep(20)
            // 61 s on the shadowed clock is just past the 60 s request timeout.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
            join.await()
        }
        // JoinPending is what acquireNetwork returns on timeout; the reason is kept in lastError.
        assertSame(JoinPending, result)
        assertTrue(joiner.lastError!!.startsWith("车机 Wi-Fi 入网超时"))
        // The timed-out request must be unregistered, leaving no callbacks but the network-change
        // one.
        assertTrue(CarNetworkSystem.requests(cm).isEmpty())
    }

    /** The car's ACL link comes up: BT-GUARD (started with the app) drops the car's phone-audio profiles before iAP2. */
    @Test
    fun guardDropsTheCarsAudioProfiles() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val car = adapter.getRemoteDevice("0C:1D:2E:3F:40:51")
        val headset = CarHandsFree(adapter, car)
        // The fake hands-free profile answers the headset proxy, and the cached proxies are
        // cleared so the guard fetches this one.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        BluetoothProfiles.profileCache.clear()
        BluetoothGuard.stop()
        // The start's auto mode (on the session scope) reads the settings; it ends before they go.
        runBlocking { withTimeoutOrNull(5_000) { SessionManager.scope.coroutineContext.job.children.toList().joinAll() } }
        // Taking and releasing the mutex waits out any holder of the connection-policy lock.
        runBlocking { kotlinx.coroutines.delay(100); SessionManager.connectionPolicyMutex.lock(); SessionManager.connectionPolicyMutex.unlock() }
        // Prefs are cleared, and onCreate then runs the app's start-up again, the start-up that
        // starts BT-GUARD.
        SettingsStore.prefs = null
        (app as AlleTroApp).onCreate()
        BluetoothGuard.setAddress(car.address)
        // Well past boot, as a phone is: the guard handles one car at most every 3 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))

        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car))
        // Delivers the broadcast; the guard's reaction may finish on another thread, hence the
        // polling that follows.
        ShadowLooper.idleMainLooper()
        val guardLine = { SessionManager.sessionState.value.recentLogs.any { "BT-GUARD: ACL 连上（立即） → 断开 ${car.address} 的 通话(HFP)" in it } }
        val deadline = System.currentTimeMillis() + 5_000
        while (!guardLine() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // On failure, the message shows the last five log lines.
        assertTrue(SessionManager.sessionState.value.recentLogs.takeLast(5).joinToString(), guardLine())
        // An empty list proves the guard called disconnect by reflection.
        assertTrue(headset.devices.isEmpty())
        assertTrue(BluetoothProfiles.verifiedUntil.containsKey(car.address))
        BluetoothGuard.stop()
    }
}

/** The car's hands-free link, as the system's headset service reports it and drops it on `disconnect`. */
class CarHandsFree(private val adapter: BluetoothAdapter, car: BluetoothDevice) : BluetoothProfile {
    /**
     * Starts with the car connected; disconnect removes it.
     */
    val devices = CopyOnWriteArrayList(listOf(car))
    override fun getConnectedDevices(): List<BluetoothDevice> = devices
    /**
     * Ignores the requested states and returns every device in the list.
     */
    override fun getDevicesMatchingConnectionStates(states: IntArray?): List<BluetoothDevice> = devices
    /**
     * Reports connected for any device, even after a disconnect.
     */
    override fun getConnectionState(device: BluetoothDevice?): Int = BluetoothProfile.STATE_CONNECTED
    override fun onServiceConnected(service: IBinder?) = Unit
    override fun onServiceDisconnected() = Unit
    override fun getAdapter(): BluetoothAdapter = adapter

    /** The hidden call BluetoothProfiles makes by reflection. */
    fun disconnect(device: BluetoothDevice): Boolean = devices.remove(device)
}
