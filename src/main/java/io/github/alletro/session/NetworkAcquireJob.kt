/*
 * Checks that the generation is still current, then requests a network for the profile and stores
 * it in networkHolder before returning it.
 */
package io.github.alletro.session

import android.content.Context
import android.net.Network
import kotlin.jvm.internal.Ref
import app.iap2.CarPlayEndpoint

internal suspend fun SessionManager.runNetworkAcquireJob(
    context: Context,
    profile: CarPlayEndpoint,
    generation: Long,
    networkHolder: Ref.ObjectRef<Network?>,
): Network? {
    ensureGenerationCurrent(generation)
    networkHolder.element = requestNetwork(
        context,
        profile,
        generation,
    )
    return networkHolder.element
}
