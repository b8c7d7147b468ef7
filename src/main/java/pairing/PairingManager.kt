package pairing

import android.companion.AssociationRequest
import android.companion.BluetoothDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.IntentSender
import app.bluetooth2.AssociationCallback
import app.bluetooth2.CompanionHelper
import app.bluetooth2.Ticket
import app.pairing.PairingRequest
import java.util.concurrent.atomic.AtomicLong


/** 增强发现：为目标车机向系统申请配套设备关联，30 s 内没有确认入口即超时。 */
object PairingManager {
    private const val TIMEOUT_MS = 30_000L

    private val nextId = AtomicLong()

    /** 正在进行的申请（票据与申请本身）；结束后为 null。 */
    @Volatile
    internal var pending: Pair<Ticket, PairingRequest>? = null

    /**
     * 为 address 的车机发起关联。系统给出确认入口时交给 onLaunch 打开；结果文字交给 onResult。
     * The head unit must already be the target car: AssociationCallback ends the request otherwise.
     */
    fun start(context: Context, address: String, onLaunch: (IntentSender) -> Unit, onResult: (String) -> Unit): Long {
        val ticket = Ticket(nextId.incrementAndGet(), address)
        val request = PairingRequest(context.applicationContext, ticket) { message ->
            if (pending?.first == ticket) pending = null
            onResult(message)
        }
        synchronized(CompanionHelper.sessionState) {
            CompanionHelper.sessionState.activeTicket = ticket
            CompanionHelper.sessionState.pending = false
        }
        CompanionHelper.pendingRequest = request
        pending = ticket to request
        // DispatchTask kind 9: the request times out when no confirmation arrived in time.
        val timeout = Runnable { CompanionHelper.completeRequest(request, "增强发现授权超时，请确认车机蓝牙已开启后重试") }
        request.timeoutTask = timeout
        CompanionHelper.handler.postDelayed(timeout, TIMEOUT_MS)
        // Without the companion feature (below API 33 or no system support) there is nothing to ask.
        val manager = if (CompanionHelper.isCompanionSupported(context)) context.getSystemService(CompanionDeviceManager::class.java) else null
        if (manager == null) {
            CompanionHelper.completeRequest(request, "关联未完成：系统未找到车机")
            return ticket.id
        }
        val association = AssociationRequest.Builder()
            .addDeviceFilter(BluetoothDeviceFilter.Builder().setAddress(address).build())
            .setSingleDevice(true)
            .build()
        runCatching {
            manager.associate(association, AssociationCallback(ticket, address, request, timeout, onLaunch), CompanionHelper.handler)
        }.onFailure { CompanionHelper.completeRequest(request, "关联未完成：" + (it.message ?: "系统未找到车机")) }
        return ticket.id
    }

    /** 让进行中的申请以 message 结束。 */
    internal fun fail(pending: Pair<Ticket, PairingRequest>, message: String) {
        CompanionHelper.completeRequest(pending.second, message)
    }
}
