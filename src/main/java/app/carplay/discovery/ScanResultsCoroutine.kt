/*
 * Runs the wifi list-scan-results shell command through ShizukuTools and returns its output text.
 */
package app.carplay.discovery

import shizuku.shell.ShizukuTools

suspend fun ScanResultsCoroutine(): String =
    ShizukuTools.execSuspend("cmd wifi list-scan-results", 3000L).out
