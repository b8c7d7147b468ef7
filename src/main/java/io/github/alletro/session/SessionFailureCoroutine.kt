/*
 * A failure report is applied under the manager's mutex, and stale or duplicate reports are
 * ignored. The endpoint and job are torn down, the failed state is recorded, and the user may be
 * notified and a stop scheduled.
 */
package io.github.alletro.session

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import app.session.Failed
import app.prefs.SettingsStore

suspend fun SessionManager.failure(generation: Long, sessionId: Long?, reason: String, notifyUser: Boolean) {
    mutex.withLock {
        if (sessionId != null && sessionId !in sessionIds) return
        if (generation != generationKey) return
        // compareAndSet lets just one failure per pending session through; later calls return
        // here.
        if (!pending.compareAndSet(true, false)) return
        releaseGeneration(generation)
        val phaseSnapshot = stateText()
        val notifySnapshot = notifyEnabled
        endpoint?.close()
        val oldJob = job
        job = null
        oldJob?.cancel()
        // Waits at most 5 seconds for the cancelled job, then continues regardless.
        withTimeoutOrNull(5_000) { oldJob?.join() }
        // lastGeneration only grows, keeping the larger of itself and the pipeline's generation.
        lastGeneration.accumulateAndGet(state.value.pipeline.generation) { a, b -> if (b > a) b else a }
        state.update { it.copy(pipeline = it.pipeline.copy(activationFailure = null)) }

        setPhase("FAILED", reason)
        log("SESSION 失败: $reason")
        updateDegraded(SettingsStore.isAutoConnectOnBt && activeCount() <= 0, false)
        state.update { it.copy(link = Failed(reason)) }
        if (notifyUser) notifyFailure("失败: $reason", phaseSnapshot, notifySnapshot)
        if (SettingsStore.isAutoConnectOnBt) {
            val currentJob = job
            scope.launch { stop(currentJob) }
        }
    }
}
