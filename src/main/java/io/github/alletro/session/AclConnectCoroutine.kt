package io.github.alletro.session

import android.content.Context

suspend fun SessionManager.aclConnected(c: Context?) {
    // Not a first attempt. It is tied to the generationKey current at call time.
    runAclSession(c!!, "ACL 连上", first = false, generationKey)
}
