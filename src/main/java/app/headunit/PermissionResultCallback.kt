/*
 * Handles a permission result by bumping a shared counter that readers of state can key on. Kind 0
 * also logs the grant status and refreshes the session, kind 1 only bumps, and other kinds bump
 * and then refresh.
 */
package app.headunit

import androidx.compose.runtime.MutableIntState
import io.github.alletro.session.SessionManager

internal class PermissionResultCallback(private val state: MutableIntState, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                state.intValue++
                SessionManager.log("PERM: 权限申请结果 refreshed（granted=" + SessionManager.permissionsGranted() + "）")
                SessionManager.refresh(null)
            }
            1 -> {
                state.intValue++
            }
            else -> {
                state.intValue++
                SessionManager.refresh(null)
            }
        }
    }
}
