package app.car.ui

import app.headunit.SocketCallbacks
import p.T0_2

/** 挂起回调：对传入的作用域调用 T0_2.d，并带上 SocketCallbacks(1)。 */
val ScopeCollector: suspend (m0.F_2) -> Unit = { scope ->
    T0_2.d(scope, SocketCallbacks(1))
}
