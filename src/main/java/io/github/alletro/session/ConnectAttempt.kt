package io.github.alletro.session

/** A single connection attempt, the steps it reached and how it ended. */
data class Attempt(
    val id: Long,
    val source: String,
    val profile: String,
    val started: Long,
    val reached: LinkedHashMap<SessionKey, Long> = LinkedHashMap(),
    val notes: LinkedHashMap<SessionKey, String> = LinkedHashMap(),
    var outcome: String = "WAITING",
    var reason: String = "",
    var ended: Long? = null,
)
