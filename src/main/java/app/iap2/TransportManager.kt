package app.iap2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 蓝牙 iAP2 传输（RFCOMM 接入、链路与经蓝牙的识别）。传输本身尚未写出：这里只有已接入的代码
 * 读写的成员——日志出口、车机对端地址与握手前预解析的手机身份。
 */
class TransportManager(val onLog: (String) -> Unit) {
    /** 已连上的 iAP2 对端（车机）的蓝牙地址；未连上时为 null。 */
    @Volatile
    var remoteMacAddress: String? = null

    /** 手机自己的蓝牙地址，握手前预解析（DispatchTask(13)）；解析不到为 null，握手时再解析。 */
    @Volatile
    var localMacAddress: String? = null

    /** 当前的蓝牙 iAP2 会话；没有车机接入时为 null。 */
    @Volatile
    var session: IapSession? = null

    /** 先取高级设置里的手动地址，否则读适配器地址（必要时经 Shizuku 查询）。 */
    suspend fun prefetchLocalMac() {
        localMacAddress = withContext(Dispatchers.IO) {
            PlatformProbe(11)() as String? ?: PlatformProbe(9)() as String?
        }
    }
}
