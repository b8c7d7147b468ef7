package io.github.alletro.session

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import app.carplay.discovery.CarNetworkSystem
import app.iap2.BluetoothIap2Service
import app.prefs.SettingsStore
import app.session.Connected
import app.session.Failed
import app.session.Idle
import app.session.Negotiating
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import shizuku.shell.ShizukuTools
import shizuku.shell.dropServer
import shizuku.shell.handServer
import stubs.headunit.HeadUnit

/** 启动连接 with the head-unit stand-in: the car's network, the invitation or mDNS, the control socket, the native start. */
@RunWith(RobolectricTestRunner::class)
class ConnectFlowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val closing = ArrayList<AutoCloseable>()

    @Before
    fun ready() {
        CarNetworkSystem.meetStartConditions(app)
        // No car's identity from an earlier session in this process.
        SessionManager.boundIdentity = null
    }

    @After
    fun close() {
        SessionManager.stopSession("test")
        closing.forEach { it.close() }
        CarNetworkSystem.settle()
    }

    private fun headUnit(answersMdns: Boolean = true, port: Int = 0) =
        HeadUnit(instance = "Car-${System.nanoTime() % 100000}", airplayPort = port, answersMdns = answersMdns).also { closing += it }

    private fun link() = SessionManager.sessionState.value.link

    private fun logged(text: String) = SessionManager.sessionState.value.recentLogs.any { text in it }

    /** On a known car Wi-Fi whose gateway has no AirPlay port open, the car's mDNS answer leads to its control port; the native core reports connected. */
    @Test
    fun connectReachesConnected() {
        val car = headUnit()
        val ssid = CarNetworkSystem.knownCarWifi(CarNetworkSystem.closedPort())
        SessionManager.startSession(app, manual = true)
        CarNetworkSystem.answerNetworkRequest(app, ssid)
        CarNetworkSystem.waitFor { link() is Connected }
        assertEquals(1, car.connections.get())
        assertTrue(logged("WIFI: 检测到 Wi-Fi \"$ssid\""))
        assertTrue(logged("MDNS: ✓ 等待期间直接查到 _airplay._tcp → 127.0.0.1:${car.port}"))
        val config = JSONObject(SessionManager.sessionState.value.recentLogs.last { "引擎配置：" in it }.substringAfter("引擎配置："))
        assertEquals("127.0.0.1", config.getString("car_ip"))
        assertEquals(car.port, config.getInt("airplay_port"))
        // The car's identity is the one this car Wi-Fi was joined with before; the CarWith navigation token is the CarWith source's alone.
        assertEquals(File(app.filesDir, "airplay_identity/bt_aabbccddee01").absolutePath, config.getString("identity_path"))
        assertTrue(config.getBoolean("carlife_source") && !config.has("carwith_navigation_token"))

        SessionManager.stopSession("manual")
        CarNetworkSystem.waitFor { link() == Idle }
        assertTrue(CarNetworkSystem.requests(cm).isEmpty())
    }

    /**
     * A car that only invites: the invitation's host with the profile's AirPlay port becomes the endpoint,
     * though another car at the same address, on another Wi-Fi, left its own port remembered.
     */
    @Test
    fun invitationLeadsTheConnection() {
        val car = headUnit(answersMdns = false)
        CarNetworkSystem.carProfile(car.port)
        SettingsStore.lastAirplayEndpoint = "127.0.0.1:${CarNetworkSystem.closedPort()}|SEAL-DiLink-5G"
        SessionManager.startSession(app, manual = true)
        CarNetworkSystem.answerNetworkRequest(app, "Tiguan-CarPlay-21")
        val port = CarNetworkSystem.reportRegistration(app)
        assertEquals("HTTP/1.1 200 OK", car.invite(port))
        CarNetworkSystem.waitFor { link() is Connected }
        assertTrue(logged("SESSION: ✓ 车机已邀请（127.0.0.1）——用它当 AirPlay 端点 :${car.port}"))
        assertEquals(1, car.connections.get())
    }

    /** A car that neither answers mDNS nor invites, on a known car Wi-Fi: the gateway probe finds its AirPlay port. */
    @Test
    fun gatewayProbeFindsTheCar() {
        val car = headUnit(answersMdns = false)
        val ssid = CarNetworkSystem.knownCarWifi(CarNetworkSystem.closedPort(), car.port)
        SessionManager.startSession(app, manual = true)
        CarNetworkSystem.answerNetworkRequest(app, ssid)
        CarNetworkSystem.waitFor { link() is Connected }
        assertTrue(logged("WIFI: ✓ 网关 127.0.0.1:${car.port} 开着 AirPlay 端口——当作车机端点"))
        // The probe's connection and the control connection.
        assertEquals(2, car.connections.get())
    }

    /** The endpoint refuses the control connection: its remembered endpoint is forgotten, the attempt fails with the reason and lets the network go. */
    @Test
    fun refusedControlConnectionFails() {
        val car = headUnit().apply { refuseControl() }
        val ssid = CarNetworkSystem.knownCarWifi(CarNetworkSystem.closedPort())
        SettingsStore.lastAirplayEndpoint = "127.0.0.1:${car.port}|$ssid"
        SessionManager.startSession(app, manual = true)
        CarNetworkSystem.answerNetworkRequest(app, ssid)
        // The Application's own start, refused for the overlay it lacks, may report its failure too.
        CarNetworkSystem.waitFor { (link() as? Failed)?.reason?.startsWith("车机拒绝控制连接 127.0.0.1:") == true }
        assertTrue(logged("NET: 控制 socket 失败"))
        assertTrue(logged("ENDPOINT: 连接失败，失效当前车机缓存 127.0.0.1:${car.port}") && logged("ENDPOINT: 无新服务"))
        assertEquals("", SettingsStore.lastAirplayEndpoint)
        assertTrue(CarNetworkSystem.requests(cm).isEmpty())
    }

    /** Connects to a car whose endpoint is remembered from before: the remembered endpoint is used as it answers. */
    private fun connectRemembered(): android.net.Network {
        SettingsStore.lastAirplayEndpoint = "127.0.0.1:${headUnit().port}|"
        SessionManager.startSession(app, manual = true)
        val network = CarNetworkSystem.answerNetworkRequest(app)
        CarNetworkSystem.waitFor { link() is Connected }
        assertTrue(logged("SESSION: ✓ 记忆端点 127.0.0.1:"))
        return network
    }

    /** Connects to a car whose endpoint is remembered from before, with auto-connect [auto]; then the car's network goes away. */
    private fun loseTheCarNetwork(auto: Boolean): ConnectivityManager.NetworkCallback {
        SettingsStore.requirePrefs().edit().putBoolean("auto_connect_on_bt", auto).commit()
        val network = connectRemembered()
        // The system tells every callback that follows the network: the request and the session's watch.
        val callbacks = CarNetworkSystem.requests(cm).toList()
        callbacks.forEach { it.onLost(network) }
        return callbacks.first()
    }

    /** The car's network goes away while connected: the session ends and, with auto-connect on, connects again. */
    @Test
    fun networkLossReconnects() {
        val first = loseTheCarNetwork(auto = true)
        CarNetworkSystem.waitFor { logged("RECONNECT: 车机网络断开——1000ms 后重试（1/5）") && CarNetworkSystem.requests(cm).any { it !== first } }
        assertTrue(link() is Negotiating)
        assertTrue(first !in CarNetworkSystem.requests(cm))
        assertTrue(logged("lost；终止本轮网络，不切到其他网络") && logged("NET: 已知车机 Wi-Fi 已断开（自动重连=true）"))
        // The reconnect reaches the car and its network goes away again: the next loss is the second retry.
        val again = CarNetworkSystem.answerNetworkRequest(app)
        CarNetworkSystem.waitFor { link() is Connected }
        CarNetworkSystem.requests(cm).forEach { it.onLost(again) }
        CarNetworkSystem.waitFor { logged("RECONNECT: 车机网络断开——1000ms 后重试（2/5）") }
    }

    /** Another network lost while connected leaves the session on the car's network as it is. */
    @Test
    fun anotherNetworkLostKeepsTheSession() {
        connectRemembered()
        val other = CarNetworkSystem.carNetwork(app)
        CarNetworkSystem.requests(cm).toList().forEach { it.onLost(other) }
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertTrue(link() is Connected)
        assertTrue(!logged("lost；终止本轮网络"))
    }

    /** With auto-connect off, the car's network lost only ends the session: no retry is announced, no new request follows. */
    @Test
    fun networkLossWithoutAutoConnectEnds() {
        loseTheCarNetwork(auto = false)
        CarNetworkSystem.waitFor { logged("NET: 已知车机 Wi-Fi 已断开（自动重连=false）") && link() == Idle && !SessionManager.running.get() }
        Thread.sleep(1_500)
        assertTrue(!logged("RECONNECT:"))
        assertTrue(CarNetworkSystem.requests(cm).isEmpty())
        assertEquals(Idle, link())
    }

    /** A state the core reports for an earlier attempt is dropped: the connected session stays, the drop is logged. */
    @Test
    fun aStaleAttemptsEventIsDropped() {
        connectRemembered()
        val current = SessionManager.attempt
        EngineEventListener(SessionManager.tokenGuard, current - 1, SessionManager.rustListener).onState("ended", "earlier core")
        assertTrue(link() is Connected)
        assertTrue(logged("CORE-CALLBACK: 忽略旧引擎状态 owner=${current - 1} current=$current state=ended"))
    }

    /**
     * With auto mode waiting for the car, a car that neither invites nor comes over Bluetooth: after 15 s the
     * discoverable fallback scans, finds the car by its name and its iAP2 service, and the transport connects out to it.
     */
    @Test
    fun discoverableFallbackConnectsOutToTheCar() {
        io.github.alletro.autowake.CarWakeSystem.settle()
        val car = io.github.alletro.autowake.CarWakeSystem.car
        shadowOf(car).setName("BMW 54321")
        shadowOf(car).setUuids(arrayOf(android.os.ParcelUuid(BluetoothIap2Service.wirelessUuid)))
        CarNetworkSystem.carProfile(CarNetworkSystem.closedPort())
        // Auto mode also asks for the overlay, for the automatic wake-up.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        // Shizuku authorised, its shell service not bound yet: the fallback binds it for the discoverable window.
        handServer(app)
        ShizukuTools.requestPermission2 {}
        SettingsStore.requirePrefs().edit().putBoolean("auto_connect_on_bt", true).commit()
        SessionManager.start(app)
        CarNetworkSystem.answerNetworkRequest(app)
        Thread.sleep(14_000)
        // The system's scan finds the car, as often as the program scans.
        CarNetworkSystem.waitFor {
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, car))
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
            logged("BT: 已主动连上车机 iAP2 RFCOMM 0C:1D:2E:3F:40:51")
        }
        assertTrue(logged("BT-DISCOVERY: 扫描到 1 台设备，像车机的 [BMW 54321(0C:1D:2E:3F:40:51)]"))
        assertTrue(logged("可发现窗口：OK 开启经典蓝牙可发现 30s"))
        dropServer(app)
        // Auto mode ends with the test: its transport goes.
        SessionManager.setAutoStart(false)
        SessionManager.transport?.stop()
        SessionManager.transport = null
    }

    /** Start conditions missing: a manual start is refused with what is missing, and no network is requested. */
    @Test
    fun missingConditionsBlockTheStart() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        SessionManager.isStartupReady = false
        SessionManager.startSession(app, manual = true)
        CarNetworkSystem.waitFor { (link() as? Failed)?.reason == "请先完成使用引导：授予附近设备权限" }
        assertTrue(CarNetworkSystem.requests(cm).isEmpty())
    }
}
