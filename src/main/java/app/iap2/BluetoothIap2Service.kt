package app.iap2

import java.util.UUID

/**
 * 蓝牙 iAP2 服务：手机在 [wirelessUuid] 下的 RFCOMM 服务，车机经它接入 iAP2。
 */
class BluetoothIap2Service {
    companion object {
        /** iAP2 over Bluetooth 的服务 UUID；声明它的已配对设备视为 CarPlay 车机。 */
        @JvmField
        val wirelessUuid: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe")
    }
}
