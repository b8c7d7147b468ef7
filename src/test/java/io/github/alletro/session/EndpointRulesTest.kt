package io.github.alletro.session

import app.carplay.discovery.WifiApHint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the endpoint step rests on: the hotspot subnet's hosts and neighbour rows, the Wi-Fi scan lines. */
class EndpointRulesTest {
    @Test
    fun subnetHostsAndNeighbourRows() {
        val subnet = Ipv4Subnet("192.168.5.23", 24)
        assertTrue(subnet.containsHost("192.168.5.1"))
        // Network and broadcast addresses, the phone's own address and other subnets are not hosts.
        listOf("192.168.5.0", "192.168.5.255", "192.168.5.23", "192.168.6.1", "car.local").forEach { assertFalse(it, subnet.containsHost(it)) }
        val arp = arrayListOf(
            "IP address       HW type     Flags       HW address            Mask     Device",
            "192.168.5.1      0x1         0x2         aa:bb:cc:dd:ee:01     *        wlan0",
            "192.168.5.9      0x1         0x0         00:00:00:00:00:00     *        wlan0",
            "192.168.5.7      0x1         0x2         aa:bb:cc:dd:ee:07     *        rmnet0",
            "10.0.0.5         0x1         0x2         aa:bb:cc:dd:ee:05     *        wlan0",
            "192.168.5.1      0x1         0x6         aa:bb:cc:dd:ee:01     *        wlan0",
        )
        assertEquals(listOf("192.168.5.1"), subnet.parseNeighbors(arp, null))
        assertEquals(listOf("192.168.5.7"), subnet.parseNeighbors(arp, "rmnet0"))
    }

    @Test
    fun scanLinesGiveTheCarsAccessPoint() {
        val validator = EndpointValidator("MGU_5523", 1)
        assertEquals(WifiApHint("aa:bb:cc:dd:ee:f0", 5180, 3.5), validator("  AA:BB:CC:DD:EE:F0  5180  -55  3.5  MGU_5523  [WPA2-PSK-CCMP][ESS]"))
        // Another car, a multicast BSSID, a frequency outside Wi-Fi's bands and a stale entry give nothing.
        listOf(
            "  aa:bb:cc:dd:ee:f0  5180  -55  3.5  Other_Car  [WPA2-PSK-CCMP]",
            "  ab:bb:cc:dd:ee:f0  5180  -55  3.5  MGU_5523  [WPA2-PSK-CCMP]",
            "  aa:bb:cc:dd:ee:f0  900  -55  3.5  MGU_5523  [WPA2-PSK-CCMP]",
            "  aa:bb:cc:dd:ee:f0  2412  -55  31.0  MGU_5523  [WPA2-PSK-CCMP]",
        ).forEach { assertNull(it, validator(it)) }
    }
}
