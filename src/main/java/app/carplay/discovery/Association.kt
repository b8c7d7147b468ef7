/*
 * Holds whether a match was found and the matching network, typed as Any.
 */
package app.carplay.discovery

internal data class Association(val associated: Boolean, val network: Any?)
