package io.github.alletro.session

import android.content.Context
import app.iap2.CarPlayEndpoint

internal suspend fun SessionManager.runSessionStartJob(
    context: Context,
    profile: CarPlayEndpoint,
    generation: Long
): SessionStartResult {
    // The generation check runs before connectProfile, so the connection starts only after it
    // passes.
    ensureGenerationCurrent(generation)
    return connectProfile(context, profile)
}
