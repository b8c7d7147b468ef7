/*
 * Keeps one StateFlow of update-check outcomes. checkForUpdate sets MediaEntry, stores the check
 * time, runs LatestReleaseFetcher on the IO dispatcher, then publishes Failed, Available or
 * UpToDate using isNewerVersion.
 */
package update

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

object UpdateChecker {

  private val state = MutableStateFlow<ProfileWrapper>(AcceptRunnable)
  val updateState: StateFlow<ProfileWrapper> = state

  /** Marks the check as running, records its time and publishes the outcome in [state]. */
  suspend fun checkForUpdate(context: Context) {
    state.value = MediaEntry
    context.applicationContext
      .getSharedPreferences("alletro_update", Context.MODE_PRIVATE)
      .edit().putLong("last_check_at", System.currentTimeMillis()).apply()

    val result: ReleaseInfo? = try {
      withContext(Dispatchers.IO) { LatestReleaseFetcher(context).fetch() }
    } catch (ce: CancellationException) {
      throw ce
    } catch (e: Exception) {
      state.value = Failed(e.message ?: "检查失败")
      return
    }
    // Null comes from a 404 or a blank tag.
    if (result == null) {
      state.value = Failed("仓库还没有发布任何 Release")
      return
    }
    state.value = try {
      if (isNewerVersion(result.version)) Available(result) else UpToDate(result.version)
    } catch (ce: CancellationException) {
      throw ce
    } catch (e: Exception) {
      Failed(e.message ?: "检查失败")
    }
  }

  /**
   * Compares numeric parts pairwise, treating missing parts as 0: "0.1.1" gives [0,1,1] against
   * [0,1,0,591] and is newer at the third part.
   */
  fun isNewerVersion(remote: String): Boolean {
    val current = parseVersion("0.1.0.591")
    val text = parseVersion(remote)
    for (i in 0 until maxOf(current.size, text.size)) {
      val a = current.getOrElse(i) { 0 }
      val b = text.getOrElse(i) { 0 }
      if (a != b) return b > a
    }
    return false
  }

  private fun parseVersion(text: String): List<Int> =
    text.split('.', '-', '+').mapNotNull {
      it.takeWhile(Char::isDigit).toIntOrNull()
    }
}
