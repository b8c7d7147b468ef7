package app.carplay.discovery

import app.shell.execSuspend

/**
 * Returns only the command's standard output. 3000L is execSuspend's second argument.
 */
suspend fun ScanResultsCoroutine(): String =
    execSuspend("cmd wifi list-scan-results", 3000L).out
