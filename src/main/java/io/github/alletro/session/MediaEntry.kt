package io.github.alletro.session

/** 重新查询 mDNS 得到的车机 AirPlay 地址与端口。 */
data class MediaEntry(val address: String, val port: Int)
