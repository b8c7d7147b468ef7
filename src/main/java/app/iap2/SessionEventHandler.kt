/*
 * Sends its argument to owner by kind: a Long or String goes into a log line, and an endpoint goes
 * to report. It always returns Unit.
 */
package app.iap2

class SessionEventHandler(val owner: TransportManager, val kind: Int) : (Any?) -> Any {
    override fun invoke(p0: Any?): Any {
        when (kind) {
            0 -> owner.onLog("BT-MAC: 查询总预算 ${p0 as Long}ms 已耗尽，本轮使用稳定手机标识")
            1 -> owner.report(p0 as CarPlayEndpoint)
            else -> owner.onLog("IAP2: 会话结束（${p0 as String}），继续监听/出站等待重连")
        }
        return Unit
    }
}
