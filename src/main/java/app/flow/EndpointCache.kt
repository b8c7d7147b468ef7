package app.flow

import app.carplay.discovery.HostEndpoint
import io.github.alletro.session.HostPort
import io.github.alletro.session.MediaEntry

/**
 * 一轮连接的车机端点缓存：各地址记下的 AirPlay 端口（[hosts]）、上一次采用的 ctrl 邀请
 * （[lastEndpoint]）、没记下端口时用的 [defaultPort]，以及重新查询 mDNS 得到的条目（[entries]）。
 */
internal class EndpointCache(val defaultPort: Int) {
    val hosts = HashMap<String, HostPort>()
    var lastEndpoint: HostEndpoint? = null
    val entries = HashMap<String, MediaEntry>()
}
