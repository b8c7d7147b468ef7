package io.github.alletro.spike

import android.content.AttributionSource
import android.content.Context
import android.content.ContextWrapper
import android.os.Process

/**
 * shell uid 下的 Context：包名与归属都报成 `com.android.shell`，让 AudioRecord / AudioManager
 * 的权限检查按 shell 身份进行。
 */
internal class PlaybackAudioContext(base: Context) : ContextWrapper(base) {
    override fun getOpPackageName(): String = SHELL_PACKAGE

    override fun getAttributionSource(): AttributionSource =
        AttributionSource.Builder(Process.myUid()).setPackageName(SHELL_PACKAGE).build()

    private companion object {
        const val SHELL_PACKAGE = "com.android.shell"
    }
}
