/*
 * Probes hosts concurrently and returns the first reachable host and port as a HostPort, or null.
 * Hosts run in batches of 128, each host in its own IO coroutine that tries the valid ports in
 * list order. A shared AtomicReference holds the first hit, and every probe checks it and
 * stopCondition() before running.
 */
package io.github.alletro.session

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive

internal class PortScanner(
    private val ports: List<Int>,
    private val chunks: ArrayList<String>,
    private val stopCondition: AirplayProbeCall,
    private val probe: SocketReachabilityProbe
) {
    private val batchSize = 128

    suspend fun CoroutineScope.scan(): Any? {
        require(batchSize > 0)
        val found = AtomicReference<Any?>(null)
        // Out-of-range ports are dropped so HostPort's port check cannot fail.
        val validPorts = ports.filter { it in 1..65_535 }
        // For example, 300 hosts run as batches of 128, 128 and 44. Each batch is awaited before
        // the next begins.
        for (chunk in chunks.chunked(batchSize)) {
            ensureActive()
            if (found.get() != null || stopCondition()) {
                break
            }
            chunk.map { host ->
                async(Dispatchers.IO) {
                    validPorts.firstNotNullOfOrNull { port ->
                        ensureActive()
                        if (found.get() != null || stopCondition()) {
                            return@firstNotNullOfOrNull null
                        }
                        val result = HostPort(host, port).takeIf { probe(host, port) }
                        // compareAndSet lets only the first successful probe across all coroutines
                        // win; later hits yield null.
                        if (result != null && found.compareAndSet(null, result)) result else null
                    }
                }
            }.awaitAll()
        }
        // A hit is discarded if stopCondition() has become true by the end.
        return found.get().takeIf { !stopCondition() }
    }
}
