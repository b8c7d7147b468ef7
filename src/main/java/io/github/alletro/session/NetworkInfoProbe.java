/*
 * Queries ConnectivityManager about one Network: index 0 answers whether the network has transport
 * 1 as a Boolean, and any other index returns the gateway InetAddress of its first default route,
 * or null.
 */
package io.github.alletro.session;

import kotlin.jvm.functions.Function1;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import java.net.InetAddress;

public final class NetworkInfoProbe implements Function1 {
    public final int index;
    public final ConnectivityManager connectivity;

    public NetworkInfoProbe(ConnectivityManager manager, int n) {
        this.index = n;
        this.connectivity = manager;
    }

    @Override
    public final Object invoke(Object object) {
        Network network = (Network) object;
        return switch (this.index) {
            default -> {
                // Gateway of the network's default route, if any
                LinkProperties linkProperties = this.connectivity.getLinkProperties(network);
                InetAddress gateway = null;
                if (linkProperties != null) {
                    Iterable<RouteInfo> routes = linkProperties.getRoutes();
                    if (routes != null) {
                        RouteInfo defaultRoute = null;
                        for (RouteInfo route : routes) {
                            if (route.isDefaultRoute()) {
                                defaultRoute = route;
                                break;
                            }
                        }
                        if (defaultRoute != null) {
                            gateway = defaultRoute.getGateway();
                        }
                    }
                }
                yield gateway;
            }
            case 0 -> {
                // Transport 1 is Wi-Fi
                NetworkCapabilities networkCapabilities = this.connectivity.getNetworkCapabilities(network);
                // Null capabilities, as for a network the manager no longer knows, give false
                // rather than an exception.
                yield networkCapabilities != null && networkCapabilities.hasTransport(1);
            }
        };
    }
}
