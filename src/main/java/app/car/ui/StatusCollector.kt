/*
 * Installs a TapCallback with code 3, wrapping action, on the given scope.
 */
package app.car.ui

import p.T0_2

class StatusCollector(
    val action: () -> Unit,
) : suspend (m0.F_2) -> Unit {
    override suspend fun invoke(scope: m0.F_2) {
        T0_2.d(scope, TapCallback(3, action))
    }
}
