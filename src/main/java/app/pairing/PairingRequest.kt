package app.pairing

import android.content.Context
import app.bluetooth2.Ticket

/**
 * 一次增强发现（配套设备关联）申请：发起时的 Context、票据、设备序号与结果回调。
 * associationId 是系统建立的关联，timeoutTask 是尚未触发的 30 s 超时。
 */
class PairingRequest internal constructor(
    val context: Context,
    internal val ticket: Ticket,
    val deviceId: Long,
    val resultSink: (String) -> Unit,
) {
    @Volatile
    var associationId: Int? = null

    @Volatile
    var timeoutTask: Runnable? = null
}
