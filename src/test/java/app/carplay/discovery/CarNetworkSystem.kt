package app.carplay.discovery

import android.content.Context
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.IpPrefix
import android.net.nsd.NsdManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * The system's part that Robolectric's shadows lack, and no more: the car's Wi-Fi network (on this
 * machine's loopback interface, its gateway 127.0.0.1) and the answer to an mDNS registration.
 */
object CarNetworkSystem {
    private var nextId = 300

    /** A Wi-Fi network without internet whose interface is `lo` and whose gateway is 127.0.0.1. */
    fun carNetwork(context: Context): Network {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = ShadowNetwork.newInstance(nextId++)
        val caps = NetworkCapabilities.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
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
    fun makeAvailable(context: Context, callback: ConnectivityManager.NetworkCallback): Network {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = carNetwork(context)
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
}
