/*
 * Holds what the accessory declared. The id lookups return null when no set was given, so "not
 * declared" differs from "declared without this id".
 */
package app.iap2

data class Identification(
    val name: String?,
    val model: String?,
    val manufacturer: String?,
    val sendIds: Set<Int>?,
    val receiveIds: Set<Int>?,
    val eaProtocols: List<EaProtocol>,
    val hasWirelessCarPlayComponent: Boolean,
    val hidComponents: List<HidComponent>,
    val vehicleStatusFields: Set<Int>,
) {
    fun isReceiveId(id: Int): Boolean? = receiveIds?.contains(id)

    fun isSendId(id: Int): Boolean? = sendIds?.contains(id)
}
