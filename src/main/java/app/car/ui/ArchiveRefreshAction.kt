/*
 * Fetches the remote profiles on the IO dispatcher and reports the outcome through the caller's
 * Compose state holders. It clears loading and writes a success or failure status. Only on success
 * does it bump the attempt counter, refresh observations and reset done.
 */
package app.car.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.headunit2.FetchRemoteProfiles
import app.headunit2.HeadUnitProfiles
import app.prefs.ObservationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ArchiveRefreshAction(
    context: Context,
    loading: MutableState<Boolean>,
    statusText: MutableState<String>,
    attemptCount: MutableState<Int>,
    done: MutableState<Boolean>
) {
    val result = runCatching {
        val remoteJson = HeadUnitProfiles.remoteJson
        withContext(Dispatchers.IO) {
            FetchRemoteProfiles(context)()
        }
    }
    // Loading is cleared on both paths, because runCatching captures any exception thrown by the
    // fetch instead of letting it escape.
    loading.value = false
    val error = result.exceptionOrNull()
    statusText.value = if (error == null) {
        "成功：${result.getOrThrow()} 个档案（新车型已在上方列表）"
    } else {
        "失败：${error.message ?: "网络不可用"}（继续用缓存）"
    }
    if (result.isSuccess) {
        attemptCount.value = attemptCount.value + 1
        ObservationManager.refresh()
        done.value = false
    }
}
