package bluetooth

/** 目标车机的经典蓝牙 ACL 状态，由车机蓝牙的连上/断开事件更新。 */
object BluetoothState {
    @Volatile
    @JvmField
    var aclConnected = false
}
