/*
 * When ACL reconnects while a session is already up, this reruns the ACL session under the current
 * generation key as a non-first run, and the class adapts that call to a scope-taking function.
 */
package io.github.alletro.session

import android.content.Context
import kotlinx.coroutines.CoroutineScope

suspend fun SessionManager.aclConnected(c: Context?) {
    runAclSession(c!!, "ACL 连上", first = false, generationKey)
}

/** 已连着车机时 ACL 又连上：在会话作用域上执行 [aclConnected]。 */
class AclConnectCoroutine(private val c: Context?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = SessionManager.aclConnected(c)
}
