/*
 * Checks that the generation is still current, then connects the profile and returns whether the
 * start was accepted and which endpoint it used.
 */
package io.github.alletro.session

import android.content.Context
import app.iap2.CarPlayEndpoint

internal suspend fun SessionManager.runSessionStartJob(
    context: Context,
    profile: CarPlayEndpoint,
    generation: Long
): SessionStartResult {
    ensureGenerationCurrent(generation)
    return connectProfile(context, profile)
}

/** 原生会话的启动结果：原生核心是否接受了启动，会话在车机网络上用的端点。 */
internal class SessionStartResult(val started: Boolean, val endpoint: app.carplay.discovery.EndpointInfo)
