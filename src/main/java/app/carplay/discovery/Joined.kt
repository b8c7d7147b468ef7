/*
 * Carries a Network as an ArtworkChunk value, compared by that network.
 */
package app.carplay.discovery

import android.net.Network

internal data class Joined(val network: Network) : ArtworkChunk
