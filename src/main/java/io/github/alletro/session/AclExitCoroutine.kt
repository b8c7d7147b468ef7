/*
 * On ACL loss, the event is first checked against the watched hotspot, then a Wi-Fi transport is
 * secured. A first ACL session starts only if the generation is unchanged, a session is pending,
 * none is running and the transport is ready.
 */
package io.github.alletro.session

import android.content.Context
import kotlinx.coroutines.CoroutineScope

suspend fun SessionManager.aclDisconnected(key: Long, c: Context?, peer: String?) {
    val watched = hotspotForKey(key)
    // ACL 事件的 peer 与当前热点不一致时忽略。
    if (peer != null && watched != null && watched.peer != peer) return
    // Short-circuit order: a pending association skips both steps, and awaitWifi runs only when no
    // hotspot is known or association fails; either step throws on a null c.
    val transportReady = pendingAssociation != null ||
        (watched != null && associate(c!!, watched).associated) ||
        awaitWifi(c!!)
    // The transport steps suspend, so a newer generation may have begun meanwhile; a stale key
    // drops this event.
    if (generationKey != key) return
    val waitingForIt = pending.get()
    val alreadyRunning = sticky || isActive()
    if (waitingForIt && !alreadyRunning && transportReady) {
        runAclSession(c!!, "ACL 退场交 Wi-Fi", first = true, key)
    }
}

/** ACL 断开（车机离开）：在会话作用域上执行 [aclDisconnected]。 */
class AclExitCoroutine(private val key: Long, private val c: Context?, private val peer: String?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = SessionManager.aclDisconnected(key, c, peer)
}
