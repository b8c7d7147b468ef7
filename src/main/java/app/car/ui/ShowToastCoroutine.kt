/*
 * Runs PairingResetTask for the request's address on the IO dispatcher and shows its result as a
 * long toast.
 */
package app.car.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.github.alletro.session.PairingResetTask

suspend fun showToast(
    request: Pair<String?, Any?>,
    context: Context,
    loadingState: MutableState<Boolean?>
) {
    try {
        val address = request.first
        val result = withContext(Dispatchers.IO, PairingResetTask(address))
        Toast.makeText(context, result, Toast.LENGTH_LONG).show()
    } finally {
        loadingState.value = false
    }
}
