package app.pairing

import android.content.Context
import app.bluetooth2.Ticket

/** 一次增强发现（配套设备关联）请求：票据、结果回调与超时任务。 */
internal class PairingRequest(
    val context: Context,
    val ticket: Ticket,
    val resultSink: (String) -> Unit,
) {
    /** 已接受的关联 id，之后同一关联的回调被忽略。 */
    var associationId: Int? = null

    /** 挂在 CompanionHelper.handler 上的超时任务（DispatchTask(9, request)）。 */
    var timeoutTask: Runnable? = null
}
