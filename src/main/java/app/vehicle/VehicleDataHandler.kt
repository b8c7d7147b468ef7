package app.vehicle

import app.iap2.Iap2VehicleStatus
import app.iap2.Param

/**
 * The car's vehicle status (0xA101) as far as it was requested with 0xA100: requestedFields are
 * the parameter ids asked for, status the last published state.
 */
class VehicleDataHandler(
    private val sender: (Iap2VehicleStatus) -> Unit,
    val logSink: (String) -> Unit,
) {
    var requestedFields: List<Int> = emptyList()
    var status = Iap2VehicleStatus()

    fun resetStatus() {
        status = Iap2VehicleStatus()
    }

    fun onStatusChanged(status: Iap2VehicleStatus) = sender(status)

    companion object {
        /** The first value of id as a big-endian unsigned number of 1..8 bytes, else null. */
        fun readInt(grouped: Map<Int, List<Param>>, id: Int): Long? {
            val value = grouped[id]?.firstOrNull()?.value ?: return null
            if (value.size !in 1..8) return null
            return value.fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xff) }
        }

        /** The first value of id as a one-byte flag, else null. */
        fun readFlag(grouped: Map<Int, List<Param>>, id: Int): Boolean? {
            val value = grouped[id]?.firstOrNull()?.value ?: return null
            return if (value.size == 1) value[0].toInt() != 0 else null
        }
    }
}

/** Per-fuel range (km) and range-warning parameters of 0xA101, ids 9..16. */
enum class VehicleField(val levelParameterId: Int, val flagParameterId: Int) {
    GASOLINE(9, 10),
    DIESEL(11, 12),
    ELECTRIC(13, 14),
    CNG(15, 16),
}
