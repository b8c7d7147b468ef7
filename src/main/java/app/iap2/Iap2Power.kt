/*
 * Power status values, each of which may be null independently of the others.
 */
package app.iap2

data class Iap2Power(
    val externalCharger: Boolean?,
    val chargingState: Int?,
    val level: Int?,
)
