/*
 * Immutable vehicle readings where null or an empty map means no value.
 */
package app.iap2

data class Iap2VehicleStatus(
    val rangeKm: Int? = null,
    val outsideTemperatureC: Int? = null,
    val rangeWarning: Boolean? = null,
    val fuelRangesKm: Map<Int, Int> = emptyMap(),
    val fuelRangeWarnings: Map<Int, Boolean> = emptyMap(),
)
