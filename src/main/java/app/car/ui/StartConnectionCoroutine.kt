/*
 * Runs as a coroutine body that requests a pairing reset from the session manager off the main
 * thread. It shows the returned message as a long toast and then clears the connecting flag.
 */
package app.car.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import io.github.alletro.session.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StartConnectionCoroutine(
    private val appContext: Context,
    private val isConnecting: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The finally block clears isConnecting even when the request throws or the coroutine is
     * cancelled, and the exception still propagates to the caller.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = try {
        val message = withContext(Dispatchers.IO) {
            SessionManager.instance.requestPairingReset()
        }
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
    } finally {
        isConnecting.value = false
    }
}
