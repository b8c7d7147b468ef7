/*
 * Acts as a suspend lambda with a b2.C receiver. It calls s.t_2.i(session, 0, this) once when
 * items is non-empty, and finishes with Unit without that call when items is empty. label records
 * progress: 0 runs the body, 1 resumes after the suspended call, and any other value throws.
 */
package app.car.ui

class PendingSyncCoroutine(
    val items: List<*>,
    val session: s.t_2,
    completion: J1.d_2?,
) : L1.i_2(2, completion), S1.e_2 {

    var label = 0

    override fun create(value: Any?, completion: J1.d_2): J1.d_2 {
        return PendingSyncCoroutine(items, session, completion)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Each invoke creates a fresh instance through create, so label starts at 0 for every run.
        return (create(p1 as b2.C, p2 as J1.d_2) as PendingSyncCoroutine).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = K1.a_2.COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                U1.a_2.N(result)
                if (items.isNotEmpty()) {
                    // label is set to 1 before the call, so that a later resume enters branch 1
                    // instead of repeating the call.
                    label = 1
                    if (s.t_2.i(session, 0, this) === suspended) {
                        return suspended
                    }
                }
            }
            1 -> U1.a_2.N(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
