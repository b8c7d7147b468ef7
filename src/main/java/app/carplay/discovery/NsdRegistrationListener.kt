/*
 * Receives NsdManager registration callbacks for one registration attempt of CarPlayCtrlServer and
 * applies them only while its generation is still the server's current one. Each callback locks
 * the server before registrationState, the same order the server's synchronized methods use. A
 * success marks the state registered, restamps registeredAtMillis and emits REGISTERED, and a late
 * success for a listener the server has already replaced is unregistered at once. Failure and
 * unregistration go through registrationState.reset and are logged only when it returns true.
 */
package app.carplay.discovery

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import app.control.ControlEvent

/** NsdManager 注册回调：在 NSD 回调线程执行，状态变更需加锁。 */
class NsdRegistrationListener(
    val owner: CarPlayCtrlServer,
    val generation: Long,
) : NsdManager.RegistrationListener {
    override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
        synchronized(owner) {
            val listener = this
            val matched = synchronized(owner.registrationState) {
                // Both a matching generation and a pending attempt are required; unregister and
                // each new start change the generation.
                if (generation != owner.registrationState.generation || !owner.registrationState.pending) return@synchronized false
                owner.registrationState.pending = false
                owner.registrationState.registered = true
                true
            }
            if (matched) {
                owner.registeredAtMillis = SystemClock.uptimeMillis()
                runCatching { owner.statusSupplier(ControlEvent.REGISTERED) }
                owner.logger("CTRL: mDNS 注册成功 ${serviceInfo.serviceName} network=${owner.network} port=${owner.serverSocket?.localPort ?: -1}")
                return
            }
            // 过期回调：若已不是当前监听器则立即反注册，避免残留广播。
            if (owner.registrationListener !== listener) {
                runCatching { owner.nsdManager.unregisterService(listener) }
            }
        }
    }

    override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        synchronized(owner) {
            if (!owner.registrationState.reset(generation)) return@synchronized
            owner.logger("CTRL: mDNS 注册失败 code=$errorCode network=${owner.network}（等待期间重试）")
        }
    }

    override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
        synchronized(owner) {
            if (!owner.registrationState.reset(generation)) return@synchronized
            owner.logger("CTRL: 当前广播已注销，等待期间重试")
        }
    }

    override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
}
