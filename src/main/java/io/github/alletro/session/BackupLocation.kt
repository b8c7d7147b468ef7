package io.github.alletro.session

import java.io.File

/**
 * Pairs a file with a backup key that may be null.
 */
data class Location(val file: File, val backupKey: String?)
