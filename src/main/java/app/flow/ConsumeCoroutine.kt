package app.flow

import app.connection.ui.allPointersOfType

/** Awaits events in the initial pass forever and reports the negated [allPointersOfType] result for each. */
class ConsumeCoroutine(
    private val consumer: (Boolean) -> Unit,
) {
    suspend operator fun invoke(input: m0.D): Unit {
        // The loop never returns normally, so it ends only when the awaiting call throws, for
        // example on cancellation.
        while (true) {
            val event = input.d(m0.j_2.Initial)
            // The consumer gets true when at least one pointer is not of the type.
            consumer(!allPointersOfType(event))
        }
    }
}
