package io.github.alletro.spike

/**
 * The UID must be positive. The result is an exclude rule, then an include rule, for the same UID.
 */
internal fun playbackUidRules(navigationUid: Int): List<PlaybackUidRule> {
  require(navigationUid > 0) { "navigation UID must identify an installed application" }
  return listOf(
    PlaybackUidRule(uid = navigationUid, exclude = true),
    PlaybackUidRule(uid = navigationUid, exclude = false),
  )
}
