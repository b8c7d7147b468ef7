/*
 * Filters neighbour-table text rows down to hosts inside the subnet around one address. The
 * constructor derives the subnet's bounds, and parseNeighbors checks each row's columns before
 * calling containsHost.
 */
package io.github.alletro.session

import app.util.AddressParser

internal class Ipv4Subnet(
    val address: String,
    private val prefixLength: Int
) {
    val addressValue: Long = requireNotNull(AddressParser.parse(address)).toLong()
    private val networkStart: Long
    private val networkEnd: Long

    /**
     * Runs after addressValue is set, where requireNotNull has already thrown if the address
     * didn't parse. For prefix 24, hostBits is 8 and mask is 255, so addressValue 1000 gives
     * networkStart 768 and networkEnd 1023.
     */
    init {
        require(prefixLength in 16..30)
        val hostBits = 32 - prefixLength
        val mask = (1L shl hostBits) - 1L
        networkStart = addressValue and mask.inv()
        networkEnd = networkStart + (1L shl hostBits) - 1L
    }

    fun containsHost(host: String): Boolean {
        // Excludes the first and last values and the subnet's own address, so that example accepts
        // 769..1022 except 1000. An unparseable host maps to -1 and is rejected.
        val value = AddressParser.parse(host)?.toLong() ?: (-1L)
        return value in (networkStart + 1) until networkEnd && value != addressValue
    }

    fun parseNeighbors(
        output: ArrayList<String>,
        preferredInterface: String?
    ): List<String> {
        val hosts = ArrayList<String>()
        output.forEach { line ->
            val compact = line.trim()
            val columns = Regex("\\s+").split(compact, 0)

            var match: String? = null
            if (columns.size >= 6) {
                // column 0: host, column 2: hex flags, column 5: interface
                val flags = columns[2].removePrefix("0x").toIntOrNull(16)
                if (flags != null) {
                    val candidateDevice = columns[5]
                    val onInterface = if (preferredInterface == null) {
                        candidateDevice.startsWith("wlan")
                    } else {
                        candidateDevice == preferredInterface
                    }
                    val host = columns[0]
                    // Needs bit 0x2 set in the hex flags and a matching interface, where no
                    // preferred interface means any name starting with "wlan".
                    if (onInterface && (2 and flags) != 0 && containsHost(host)) {
                        match = host
                    }
                }
            }
            if (match != null) {
                hosts.add(match)
            }
        }
        return hosts.distinct()
    }
}
