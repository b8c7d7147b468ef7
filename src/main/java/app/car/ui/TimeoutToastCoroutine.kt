/*
 * Suspending lambda that waits 30 s. If a permission is then still flagged as stuck and has not
 * been requested, it clears the flag and fails the pending pairing for the matching device. label
 * drives the resume state machine: 0 checks the state and starts the delay, and 1 continues after
 * it.
 */
package app.car.ui

import I.h0_2
import I.n0_2
import J1.d_2
import common.SettingsUi
import pairing.PairingManager
import pairing.PairingRequest

class TimeoutToastCoroutine(
    val isPermissionStuck: h0_2,
    val isPermissionRequested: h0_2,
    val clock: n0_2,
    continuation: d_2?
) : L1.i_2(2, continuation), S1.e_2 {

    var label: Int = 0

    override fun invokeSuspend(obj: Any?): Any {
        val var7 = K1.a_2.COROUTINE_SUSPENDED

        // Any label other than 0 or 1 throws.
        when (label) {
            0 -> {
                U1.a_2.N(obj)
                if (!SettingsUi.readFlag(isPermissionStuck) || (isPermissionRequested.value as Boolean)) {
                    // nothing pending; nothing to do
                    return F1.o_2.a
                }
                label = 1
                // give the authorization 30 s before reporting a timeout
                if (b2.E_2.g(30000L, this) === var7) {
                    return var7
                }
            }
            1 -> {
                U1.a_2.N(obj)
            }
            else -> {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
        }

        // The state is checked again after the wait, since either value may have changed in the
        // meantime.
        if (SettingsUi.readFlag(isPermissionStuck) && !(isPermissionRequested.value as Boolean)) {
            isPermissionStuck.value = false
            val deviceId = clock.g()
            var f = PairingManager.pending
            if (f != null) {
                val request = f.b as PairingRequest
                // Only a pending request whose deviceId equals clock.g() is failed; a request for
                // any other device is left alone.
                if (request.deviceId != deviceId) {
                    f = null
                }
                if (f != null) {
                    PairingManager.fail(f, "增强发现授权超时，请确认车机蓝牙已开启，再点击该车机重试")
                }
            }
        }
        return F1.o_2.a
    }

    override fun create(any: Any?, continuation: d_2): d_2 {
        return TimeoutToastCoroutine(isPermissionStuck, isPermissionRequested, clock, continuation)
    }

    override fun invoke(b2C: Any?, continuation: Any?): Any {
        // Each invoke builds a fresh copy through create and starts it at label 0.
        return (this.create(b2C, continuation as d_2) as TimeoutToastCoroutine).invokeSuspend(F1.o_2.a)
    }
}
