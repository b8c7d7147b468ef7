/*
 * Runs mDNS discovery for AirPlay again, on the network where a previously known endpoint lived,
 * after that endpoint stopped responding. A found service becomes one media entry per address, and
 * each entry is stored in the endpoint cache keyed by its address before the list is returned.
 * When no service answers within 1500 ms, it logs that the control broadcast and iAP2 are kept and
 * returns an empty list.
 */
package io.github.alletro.session

import android.content.Context
import android.net.Network
import app.flow.EndpointCache
import mdns.MdnsBrowser
import app.carplay.discovery.EndpointInfo

internal class EndpointDiscoveryTask(
    private val endpoint: EndpointInfo,
    private val context: Context,
    private val cache: EndpointCache
) : suspend () -> List<MediaEntry> {
    override suspend fun invoke(): List<MediaEntry> {
        SessionManager.log(
            "ENDPOINT: 旧目标暂不可用，在网络 #${endpoint.network} " +
                "重新查询 _airplay._tcp（最多 1500ms）"
        )

        // 在旧目标所在的网络上重新发现 _airplay
        val browser = MdnsBrowser(context, SessionManager::log)

        val discovered = browser.discover(
            endpoint.network as Network,
            1500L,
            true,
            SessionManager::matchesAirplayService
        )

        if (discovered != null) {
            // 发现了新的 _airplay 服务，更新地址缓存
            SessionManager.log(
                "ENDPOINT: 重新发现 → ${discovered.host}:${discovered.port}" +
                    "（${discovered.instance}）"
            )

            // Every address shares the service's port, and an address already in the cache is
            // overwritten with the new entry.
            return discovered.addresses.map { address ->
                MediaEntry(address, discovered.port).also { cache.entries[address] = it }
            }
        }

        // 没有新服务：只记录日志，返回空列表
        SessionManager.log("ENDPOINT: 无新服务，保留 ctrl 广播与 iAP2，限时等待新端点/服务启动")
        return emptyList()
    }
}
