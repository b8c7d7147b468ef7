package app.flow

/** Runs [ConsumeCoroutine] in the event-awaiting block of the pointer input scope. */
class CollectStarter(
    private val consumer: (Boolean) -> Unit,
) {
    suspend fun start(input: m0.F_2) {
        // Every start builds a fresh ConsumeCoroutine and passes the block's receiver as its
        // input.
        input.K0 { ConsumeCoroutine(consumer).invoke(this) }
    }
}
