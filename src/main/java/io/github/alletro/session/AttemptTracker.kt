/*
 * Keeps a queue of session attempts, stamps each milestone with milliseconds since that attempt
 * started, and renders every attempt as a single log line. recordDetail only writes to the head of
 * the queue, and only while it is unfinished. describeAttempts reads all queued attempts and uses
 * the current time for any that have not ended. Both methods lock the tracker.
 */
package io.github.alletro.session

internal class AttemptTracker {
    val attempts = ArrayDeque<Attempt>()

    var attemptId = 0L

    /** Records a milestone for the attempt [id] if it is still the current, unfinished one. */
    @Synchronized fun recordDetail(id: Long, key: SessionKey, detail: String = "") {
        // Returns silently when the queue is empty, or the head has another id or has ended, so
        // late calls from an earlier attempt change nothing.
        val attempt = attempts.firstOrNull()?.takeIf { it.id == id && it.ended == null } ?: return
        // putIfAbsent keeps the first time a milestone was reached. For example, started 1000 and
        // now 1250 stores 250.
        attempt.reached.putIfAbsent(key, (ElapsedRealtimeSupplier() - attempt.started).coerceAtLeast(0L))
        if (key == SessionKey.RECORD) attempt.outcome = "ACTIVATING"
        // Once a first video frame has been recorded, a later CONTROL_READY does not move the
        // outcome back.
        if (key == SessionKey.CONTROL_READY && SessionKey.FIRST_VIDEO_FRAME !in attempt.reached) attempt.outcome = "CONTROL_READY"
        if (key == SessionKey.FIRST_VIDEO_FRAME) attempt.outcome = "VIDEO_WRITING"
        if (key == SessionKey.WAITING_INVITATION) attempt.outcome = "WAITING_INVITATION"
        // A newer note replaces the earlier note for the same key, unlike milestone times; a blank
        // detail leaves the note as it was.
        if (detail.isNotBlank()) attempt.notes[key] = detail.sanitizeForLog()
    }

    @Synchronized fun describeAttempts(): List<String> = attempts.map { attempt ->
        val end = attempt.ended ?: ElapsedRealtimeSupplier()
        // For an attempt that has not ended, this keeps growing on each call.
        val elapsed = (end - attempt.started).coerceAtLeast(0L)
        val milestones = attempt.reached.entries.joinToString(",") { "${it.key}@${it.value}ms" }
        val notes = attempt.notes.entries.joinToString("; ") { "${it.key}=${it.value}" }
        "ATTEMPT#${attempt.id} source=${attempt.source} profile=${attempt.profile} " +
            "outcome=${attempt.outcome} elapsed=${elapsed}ms record=${SessionKey.RECORD in attempt.reached} " +
            "invite=${SessionKey.CTRL_INVITED in attempt.reached} classic_iap2_started=${SessionKey.IAP2_STARTED in attempt.reached} " +
            "iap2_parameters=${SessionKey.IAP2_PARAMETERS in attempt.reached} " +
            "receiver_display=unknown receiver_audio=unknown " +
            "last=${attempt.reached.keys.lastOrNull()} milestones=[$milestones] notes=[$notes] " +
            "reason=${attempt.reason}"
    }

    companion object {
        /** Flattens control characters and caps the length so a note stays on one log line. */
        fun String.sanitizeForLog(): String =
            replace(Regex("[\\r\\n\\t]"), " ").take(300)
    }
}

/** 记下本轮尝试到达 [key]，注上距 [startedAt]（elapsedRealtime）的毫秒数。 */
internal fun reportSample(tracker: AttemptTracker, startedAt: Long, key: SessionKey) =
    tracker.recordDetail(SessionManager.attempt, key, "+${ElapsedRealtimeSupplier() - startedAt}ms")
