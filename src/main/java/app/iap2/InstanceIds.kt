package app.iap2

import java.util.UUID

/** Random identifier created once per process. */
object InstanceIds {
    /**
     * A new random UUID string per process start, replaceable at runtime.
     */
    var instanceId: String = UUID.randomUUID().toString()
}
