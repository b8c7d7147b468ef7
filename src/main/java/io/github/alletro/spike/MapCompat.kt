/*
 * Enables or disables two orientation compat changes for one package by running am compat twice
 * through Shizuku. It returns one summary line, or a skip message when Shizuku permission is
 * missing.
 */
package io.github.alletro.spike

import shizuku.shell.ShizukuTools

/**
 * 通过 am compat 为指定包启用或禁用两项与方向相关的兼容性变更。
 */
object MapCompat {

  private const val CHANGE_UNDEFINED_TO_NOSENSOR = 265451093L
  private const val CHANGE_ANY_ORIENTATION = 265464455L

  suspend fun disable(pkg: String): String = run(pkg, false)
  suspend fun enable(pkg: String): String = run(pkg, true)

  private suspend fun run(pkg: String, play: Boolean): String {
    if (!ShizukuTools.isGranted()) return "Shizuku 未就绪，跳过 am compat"
    val mode = if (play) "enable" else "disable"
    val one = ShizukuTools.execSuspend("am compat $mode $CHANGE_UNDEFINED_TO_NOSENSOR $pkg", 6_000L)
    val all = ShizukuTools.execSuspend("am compat $mode $CHANGE_ANY_ORIENTATION $pkg", 6_000L)
    // Joins both outputs and cuts the result to 400 characters. The exit codes are reported as
    // first/second.
    val out = (one.out + " | " + all.out).take(400)
    return "am compat $mode $pkg → exit=${one.code}/${all.code} out=$out"
  }
}
