package app.carplay.discovery

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.net.wifi.WifiManager
import app.prefs.SettingsStore
import app.session.Idle
import io.github.alletro.session.SessionManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.IpPrefix
import android.net.nsd.NsdManager
import android.net.wifi.WifiInfo
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import android.net.NetworkInfo

/**
 * The system's part that Robolectric's shadows lack, and no more: the car's Wi-Fi network (on this
 * machine's loopback interface, its gateway 127.0.0.1) and the answer to an mDNS registration.
 */
object CarNetworkSystem {
    private var nextId = 300

    /** A Wi-Fi network without internet whose interface is `lo` and whose gateway is 127.0.0.1; [ssid] is the Wi-Fi's name, when the system tells it. */
    fun carNetwork(context: Context, ssid: String? = null): Network {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = ShadowNetwork.newInstance(nextId++)
        val caps = NetworkCapabilities.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .apply { if (ssid != null) setTransportInfo(WifiInfo.Builder().setSsid(ssid.toByteArray()).build()) }
            .build()
        val properties = LinkProperties().apply {
            interfaceName = "lo"
            // The phone's own address on the car's network; nothing connects to it.
            addLinkAddress(LinkAddress(InetAddresses.parseNumericAddress("10.77.0.2"), 24))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddresses.parseNumericAddress("127.0.0.1"), "lo"))
        }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).setLinkProperties(network, properties)
        return network
    }

    /** Answers the request the program made for the car's Wi-Fi: the network becomes available. */
    fun makeAvailable(context: Context, callback: ConnectivityManager.NetworkCallback, ssid: String? = null): Network {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = carNetwork(context, ssid)
        callback.onAvailable(network)
        callback.onCapabilitiesChanged(network, cm.getNetworkCapabilities(network)!!)
        callback.onLinkPropertiesChanged(network, cm.getLinkProperties(network)!!)
        return network
    }

    /** Reports the registration the program submitted as done; returns the advertised port. */
    fun registered(context: Context, listener: NsdManager.RegistrationListener): Int {
        val nsd = context.getSystemService(NsdManager::class.java)!!
        val info = shadowOf(nsd).getRegisteredServiceInfo(listener)!!
        listener.onServiceRegistered(info)
        return info.port
    }

    /**
     * What a user sets up before 启动连接 can be pressed: the permissions granted, Bluetooth, Wi-Fi
     * and location on, CarWith installed and chosen as the screen source. The link shows idle again.
     */
    fun meetStartConditions(app: Application) {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS,
        )
        bluetoothOn(app)
        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java)!!.setWifiEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)!!).setLocationEnabled(true)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.miui.carlink" })
        SettingsStore.requirePrefs().edit().putString("car_source", "carwith").commit()
        // The home tab reads the start conditions again, as it does when the user comes back to it.
        SessionManager.refresh(app)
        SessionManager.publishState(Idle)
    }

    /** The phone's Bluetooth on and, as the system keeps it then, connectable but not discoverable, with a 120 s discoverable timeout. */
    fun bluetoothOn(app: Application) {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        adapter.javaClass.getMethod("setDiscoverableTimeout", Duration::class.java).invoke(adapter, Duration.ofSeconds(120))
        adapter.javaClass.getMethod("setScanMode", Int::class.javaPrimitiveType).invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE)
    }

    /** The network requests and watches the program has made; the network-change callback it keeps from its start is left aside. */
    fun requests(cm: ConnectivityManager) = shadowOf(cm).networkCallbacks.filter { it !is io.github.alletro.session.NetworkChangeCallback }

    /** Answers the program's request for the car's Wi-Fi once it is made; returns the network. */
    fun answerNetworkRequest(context: Context, ssid: String? = null): Network {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        waitFor { requests(cm).isNotEmpty() }
        return makeAvailable(context, requests(cm).last(), ssid)
    }

    /** The phone's Wi-Fi joins [ssid]: the system lists the network and reports it to the program's network-change callback. */
    fun joinWifi(context: Context, ssid: String) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        @Suppress("DEPRECATION")
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
        val network = carNetwork(context, ssid)
        @Suppress("DEPRECATION")
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).networkCallbacks.filterIsInstance<io.github.alletro.session.NetworkChangeCallback>().forEach { it.onAvailable(network) }
    }

    /**
     * The head-unit profile the user picks, as the remote profile list gives it: the generic profile
     * with the car's AirPlay [ports] (the gateway probe scans them; the invitation's default is the first).
     */
    fun carProfile(vararg ports: Int) {
        val profile = JSONObject().put("id", "generic").put("fallbackAirplayPorts", JSONArray(ports.toList()))
        SettingsStore.requirePrefs().edit()
            .putString("head_unit_remote_json", JSONObject().put("schema", 12).put("profiles", JSONArray().put(profile)).toString())
            .putString("head_unit_profile", "generic").commit()
    }

    /** The car's Wi-Fi, which the phone joined before (a known car network), with the car's AirPlay [ports]; its SSID. */
    fun knownCarWifi(vararg ports: Int): String {
        SettingsStore.addKnownNetwork("CarPlay-Known", "AA:BB:CC:DD:EE:01")
        carProfile(*ports)
        return "CarPlay-Known"
    }

    /** A port on this machine that nothing listens on. */
    fun closedPort(): Int = java.net.ServerSocket(0).use { it.localPort }

    /** Reports the program's `_carplay-ctrl` registration as done; returns the advertised port. */
    fun reportRegistration(context: Context): Int {
        val nsd = context.getSystemService(NsdManager::class.java)!!
        waitFor { SessionManager.ctrlServer?.registrationListener?.let { shadowOf(nsd).getRegisteredServiceInfo(it) } != null }
        return registered(context, SessionManager.ctrlServer!!.registrationListener!!)
    }

    /** Waits up to 15 s for [done]; the system clock moves on with the time waited and the main looper runs. */
    fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out; log: " + SessionManager.sessionState.value.recentLogs.takeLast(12) }
            Thread.sleep(20)
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            ShadowLooper.idleMainLooper()
        }
    }

    /** Lets what the session's end posts settle before the next test. */
    fun settle() {
        // A start still on its way to the connect (auto mode, a resume, a reconnect) gets there, then is stopped too.
        io.github.alletro.autowake.CarWakeSystem.settle()
        SessionManager.stopSession("test")
        waitFor { !SessionManager.running.get() && !io.github.alletro.carui.CarUiCaster.running }
        SessionManager.isStartupReady = false
        Thread.sleep(100)
        ShadowLooper.idleMainLooper()
        // The next test reads the log from its own start.
        SessionManager.sessionState.value = SessionManager.sessionState.value.copy(recentLogs = emptyList())
    }
}
