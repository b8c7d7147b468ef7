package io.github.alletro.autowake

import android.app.AlarmManager
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.companion.CompanionDeviceManager
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import app.bluetooth.discovery.BluetoothGuard
import app.bluetooth.discovery.BluetoothProfiles
import app.carplay.discovery.BluetoothHotspot
import app.carplay.discovery.CarNetworkSystem
import app.carplay.discovery.CarHandsFree
import app.iap2.BluetoothIap2Service
import app.iap2.BluetoothMarkerServer
import app.iap2.CarPlayEndpoint
import app.iap2.RfcommCar
import app.prefs.SettingsStore
import app.session.Connected
import app.session.Idle
import io.github.alletro.autowake.CarWakeSystem.CAR
import io.github.alletro.autowake.CarWakeSystem.acl
import io.github.alletro.autowake.CarWakeSystem.logs
import io.github.alletro.autowake.CarWakeSystem.mark
import io.github.alletro.autowake.CarWakeSystem.meetStartConditions
import io.github.alletro.autowake.CarWakeSystem.runStartedService
import io.github.alletro.autowake.CarWakeSystem.since
import io.github.alletro.autowake.CarWakeSystem.startProgram
import io.github.alletro.autowake.CarWakeSystem.waitFor
import io.github.alletro.autowake.CarWakeSystem.waitingForTheCar
import io.github.alletro.session.SessionManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AssociationInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import stubs.headunit.HeadUnit

/** The four wake-ups: the car's Bluetooth link, its companion presence, auto mode at the start, the resume after a manual stop. */
@RunWith(RobolectricTestRunner::class)
class CarWakeUpTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val car = adapter.getRemoteDevice(CAR)

    @Before
    fun phone() = CarWakeSystem.newPhone()

    @After
    fun end() {
        // The session auto mode started ends with the test; the next program start begins from none.
        SessionManager.stopSession("test")
        SessionManager.transport?.stop()
        // Later tests start from no car: its endpoint and identity go with the transport.
        SessionManager.transport = null
        SessionManager.endpointRef.set(null)
        SessionManager.boundIdentity = null
        BluetoothGuard.stop()
        // A pause a manual stop left is lifted for the next test, as 启动连接 would.
        SessionManager.autoConnectPause.end("test")
        CarNetworkSystem.settle()
    }

    @Test
    fun programStartAppliesAutoModeAndStartsTheSession() {
        meetStartConditions()
        val before = mark()
        startProgram()
        waitFor { since(before).any { "SESSION: 收到开始会话请求" in it } }
        assertTrue(SessionManager.isSessionActive())
        assertFalse(since(before).any { "STARTUP:" in it })
    }

    @Test
    fun autoModeWaitsWhileStartConditionsAreMissing() {
        SettingsStore.requirePrefs().edit().putBoolean("auto_connect_on_bt", true).commit()
        startProgram()
        assertTrue(logs().last { "STARTUP:" in it }.contains("自动上车连接等待启动条件"))
        assertFalse(SessionManager.isSessionActive())
    }

    @Test
    fun aclConnectOfTheTargetCarStartsTheServiceAndTheSession() {
        val start = waitingForTheCar()
        acl(BluetoothDevice.ACTION_ACL_CONNECTED)
        val intent = runStartedService(AlleTroService.ACTION_AUTO_START)
        assertEquals(car, intent.getParcelableExtra("io.github.alletro.extra.DEVICE", BluetoothDevice::class.java))
        assertTrue(since(start).any { it.endsWith("AUTO: 车机蓝牙 连上（BMW 54321）") })
        assertTrue(since(start).any { it.endsWith("SESSION: 开始会话（车机 $CAR）") })
        assertEquals(CAR, SessionManager.targetMac)
    }

    @Test
    fun aclOfAnotherDeviceOrOverLeChangesNothing() {
        val before = waitingForTheCar()
        val headphones = adapter.getRemoteDevice("22:33:44:55:66:77")
        shadowOf(headphones).setName("BMW Headphones")
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, headphones)
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, transport = BluetoothDevice.TRANSPORT_LE)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(since(before).any { "AUTO: 车机蓝牙" in it })
    }

    @Test
    fun aclDisconnectInTheQuietWindowOfTheProgramsOwnProfileDropIsIgnored() {
        val start = waitingForTheCar()
        val headset = CarHandsFree(adapter, car)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        BluetoothProfiles.profileCache.clear()
        // The car's ACL comes up: BT-GUARD drops its hands-free profile before iAP2, and the car's ACL then drops
        // too, which is not the driver leaving.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED)
        waitFor { headset.devices.isEmpty() }
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        assertTrue(BluetoothProfiles.verifiedUntil.containsKey(CAR))
        assertEquals(SystemClock.elapsedRealtime(), CarBluetoothReceiver.lastIgnoredDisconnectTime)
        assertFalse(since(start).any { "AUTO: 车机蓝牙 断开" in it })
        // After the 6 s window the same drop is the car leaving: the entry goes and the event is handled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7))
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        assertFalse(BluetoothProfiles.verifiedUntil.containsKey(CAR))
        waitFor { since(start).any { it.endsWith("AUTO: 车机蓝牙 断开（BMW 54321）") } }
    }

    @Test
    fun companionPresenceOfTheTargetCarStartsTheSessionAtMostOncePer15s() {
        val start = waitingForTheCar()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true)
        val association = AssociationInfoBuilder.newBuilder().setId(7).setPackageName(app.packageName)
            .setDeviceMacAddress(CAR).build()
        shadowOf(app.getSystemService(CompanionDeviceManager::class.java)).addAssociation(association)
        val service = Robolectric.buildService(CarCompanionService::class.java).create().get()

        service.onDeviceAppeared(association)
        assertEquals(CAR.lowercase(), runStartedService(AlleTroService.ACTION_COMPANION).getStringExtra(AlleTroService.EXTRA_COMPANION_ADDRESS))
        // Seen again within 15 s: no second wake.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(14))
        service.onDeviceAppeared(association)
        assertNull(shadowOf(app).nextStartedService)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        service.onDeviceAppeared(association)
        runStartedService(AlleTroService.ACTION_COMPANION)
        assertEquals(2, since(start).count { "COMPANION: 目标车机出现，恢复连接 addr=${CAR.lowercase()} association=7" in it })
        assertEquals(2, since(start).count { it.endsWith("SESSION: 开始会话（companion）") })
    }

    @Test
    fun carsIap2OverRfcommGivesItsEndpointAndStartsTheSession() {
        val start = waitingForTheCar()
        // The car connects to the phone's iAP2 RFCOMM service, as the system hands the socket to the program's accept.
        val socket = shadowOf(SessionManager.transport!!.btServer!!.serverSocket!!).deviceConnected(car)
        val earlier = SessionManager.endpointRef.get()
        RfcommCar(socket, "MGU_5523", "car-pass-1").run { SessionManager.endpointRef.get() !== earlier }
        val endpoint = SessionManager.endpointRef.get()!!
        assertEquals("car-pass-1", endpoint.passphrase)
        assertEquals(BluetoothHotspot(CAR, "MGU_5523"), endpoint.bluetoothHotspot)
        waitFor {
            since(start).dropWhile { "IAP2: 车机端点 ssid=MGU_5523，开始会话（standby-iap2）" !in it }.any { "SESSION: 收到开始会话请求" in it }
        }
    }

    /** The car's hotspot credentials over RFCOMM: the waiting session joins that hotspot and connects to the car on it. */
    @Test
    fun carsRfcommCredentialsJoinItsHotspotAndConnect() {
        val headUnit = HeadUnit(instance = "Car-iap2", airplayPort = 0, answersMdns = true)
        try {
            waitingForTheCar()
            CarNetworkSystem.carProfile(CarNetworkSystem.closedPort())
            waitFor { SessionManager.isActive() }
            val socket = shadowOf(SessionManager.transport!!.btServer!!.serverSocket!!).deviceConnected(car)
            RfcommCar(socket, "MGU_5523", "car-pass-1").run { SessionManager.activeJoiner?.networkSlot?.pendingCallback != null }
            val joiner = SessionManager.activeJoiner!!
            assertEquals("MGU_5523" to "car-pass-1", joiner.savedHotspot)
            CarNetworkSystem.makeAvailable(app, joiner.networkSlot.pendingCallback!!)
            CarNetworkSystem.waitFor { SessionManager.sessionState.value.link is Connected }
            assertEquals(1, headUnit.connections.get())
            assertTrue(logs().any { "WIFI: 加入车机热点 MGU_5523（蓝牙 iAP2 凭证）" in it })
        } finally {
            SessionManager.stopSession("test")
            headUnit.close()
            CarNetworkSystem.settle()
        }
    }

    @Test
    fun aCarConnectingToTheMarkerServiceGetsTheIap2Accept() {
        waitingForTheCar()
        val marker = SessionManager.transport!!.markerServer!!
        waitFor { marker.connections.server != null }
        assertTrue(logs().any { "BT-MARKER: 系统标记服务已注册 uuid=${BluetoothMarkerServer.SERVICE_UUID}" in it })
        val start = mark()
        shadowOf(marker.connections.server!!).deviceConnected(car)
        waitFor { since(start).any { it.endsWith("BT: 车机接入 iAP2 RFCOMM $CAR") } }
    }

    @Test
    fun markerRegistrationFailuresAreLoggedAtMostOnceEvery30s() {
        shadowOf(adapter).setEnabled(false)
        val lines = ArrayList<String>()
        var attempts = 0
        val marker = BluetoothMarkerServer(adapter, { true }, { attempts++; true }, {}, { synchronized(lines) { lines += it } })
        marker.acceptThread.start()
        try {
            // Each attempt asks whether the main iAP2 service listens; the retry comes 5 s after a failure.
            waitFor { attempts >= 2 }
            assertEquals(listOf("BT-MARKER: 蓝牙未开启；保留主 iAP2 监听，5s 后重试"), synchronized(lines) { lines.toList() })
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
            waitFor { synchronized(lines) { lines.size } == 2 }
        } finally {
            marker.close()
        }
    }

    @Test
    fun aFailedIap2ListenerIsRegisteredAgainAfter1s() {
        val start = waitingForTheCar()
        val service = SessionManager.transport!!.btServer!!
        val failed = service.serverSocket!!
        // The listener fails as when the Bluetooth stack resets; Robolectric's server socket ends its wait only on an interrupt.
        service.acceptThread!!.interrupt()
        waitFor { service.serverSocket.let { it != null && it !== failed } }
        assertEquals(1, since(start).count { "BT: 监听失效/注册失败：" in it && it.endsWith("；保留会话任务，1s 后重新注册") })
        assertEquals(1, since(start).count { it.endsWith("BT: iAP2 RFCOMM 监听 ${BluetoothIap2Service.wirelessUuid}") })
    }

    @Test
    fun sdpCheckKeepsTheCarAndSkipsAnAudioDeviceOncePerScan() {
        waitingForTheCar()
        val service = SessionManager.transport!!.btServer!!
        shadowOf(car).setUuids(arrayOf(ParcelUuid(BluetoothIap2Service.wirelessUuid)))
        val headphones = adapter.getRemoteDevice("22:33:44:55:66:77")
        shadowOf(headphones).setName("BMW Headphones")
        // The headphones answer the SDP query without the iAP2 service; the wait for the answer times out.
        shadowOf(headphones).setFetchUuidsWithSdpResult(true)
        val devices = mapOf(CAR to car, headphones.address to headphones)
        val start = mark()
        assertTrue(service.supportsIap2(devices, CAR))
        assertFalse(service.supportsIap2(devices, headphones.address))
        assertFalse(service.supportsIap2(devices, headphones.address))
        assertEquals(1, shadowOf(headphones).fetchUuidsWithSdpCount)
        assertEquals(1, since(start).count { it.endsWith("BT-C: 跳过「BMW Headphones」（未发现 iAP2 服务——非 CarPlay 设备，保持其音频连接）") })
    }

    @Test
    fun anEndpointFromAReplacedTransportIsNotPublished() {
        waitingForTheCar()
        val replaced = SessionManager.transport!!
        // The session that auto mode started ends; auto mode runs again (auto-connect turned on again)
        // and a new transport takes the old one's place.
        waitFor { SessionManager.isActive() }
        SessionManager.stopSession()
        startProgram()
        assertTrue(SessionManager.transport !== replaced)
        val before = SessionManager.endpointRef.get()
        val start = mark()
        replaced.listener!!(CarPlayEndpoint("OLD_AP", "old", 0, null, null, null, emptyList(), null))
        assertSame(before, SessionManager.endpointRef.get())
        assertFalse(since(start).any { "IAP2: 车机端点" in it })
    }

    /** The session auto mode started, stopped with 停止: auto-connect pauses for 10 minutes, saved with its resume alarm. */
    private fun pausedByAManualStop(): String? {
        waitingForTheCar()
        waitFor { SessionManager.isActive() }
        val before = mark()
        runBlocking { SessionManager.stop() }
        assertTrue(since(before).any { "AUTO: 手动停止 attempt=" in it && "暂停自动建链 10 分钟" in it })
        assertNotNull(SettingsStore.requirePrefs().getString("automatic_connection_pause", null))
        assertEquals(Idle, SessionManager.sessionState.value.link)
        return mark()
    }

    @Test
    fun aManualStopPausesAutoConnectAndAWakeUpDuringThePauseStartsNothing() {
        val paused = pausedByAManualStop()
        // The car's Bluetooth comes up: the service the program asks for runs, the session does not start.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED)
        Robolectric.buildService(AlleTroService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor { since(paused).any { "暂停自动建链，还剩" in it && it.endsWith("不开始会话（车机 $CAR）") } }
        // A new process reads the saved pause back: auto mode's own start starts nothing either.
        SessionManager.autoConnectPause.current = null
        startProgram()
        waitFor { since(paused).any { it.endsWith("不开始会话（auto）") } }
        assertFalse(since(paused).any { "SESSION: 收到开始会话请求" in it })
        assertFalse(SessionManager.isActive())
        // 启动连接 lifts the pause.
        SessionManager.startSession(app, true, "manual", null)
        waitFor { since(paused).any { "SESSION: 收到开始会话请求（manual" in it } }
        assertTrue(since(paused).any { it.endsWith("AUTO: 自动建链暂停解除（手动启动）") })
        assertNull(SettingsStore.requirePrefs().getString("automatic_connection_pause", null))
    }

    @Test
    fun theAlarmAtThePausesEndStartsTheSession() {
        pausedByAManualStop()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Set at the stop: 10 minutes ahead, less what the settling stop's own delays took.
        assertTrue(alarm.triggerAtTime - SystemClock.elapsedRealtime() in 9 * 60 * 1000L..10 * 60 * 1000L)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        val before = mark()
        alarms.fireAlarm(alarm)
        ShadowLooper.idleMainLooper()
        waitFor { since(before).any { "SESSION: 收到开始会话请求" in it } }
        assertTrue(since(before).any { it.endsWith("AUTO: 自动建链暂停解除（暂停期满）") })
        ShadowLooper.idleMainLooper()
    }

    /** Turning auto-connect off stops the transport; the car's hotspot it gave goes with it, so 启动连接 requests the car's Wi-Fi. */
    @Test
    fun turningAutoConnectOffStopsWaitingForTheCar() {
        waitingForTheCar()
        waitFor { SessionManager.isActive() }
        val socket = shadowOf(SessionManager.transport!!.btServer!!.serverSocket!!).deviceConnected(car)
        RfcommCar(socket, "MGU_5523", "car-pass-1").run { SessionManager.endpointRef.get() != null }
        SessionManager.setAutoConnectOnBt(app, false)
        waitFor { SessionManager.transport == null && !SessionManager.isSessionActive() }
        assertFalse(SettingsStore.isAutoConnectOnBt)
        val before = mark()
        SessionManager.startSession(app, manual = true)
        waitFor { since(before).any { "WIFI: ATTEMPT#${SessionManager.attempt} 请求车机 Wi-Fi 网络" in it } }
    }
}
