package app.headunit

import app.iap2.GlobalLock
import app.iap2.WifiIapSession

/**
 * Merged check of this package. Kind 7: the Wi-Fi iAP2 session [target] is still the current one
 * and not stopped, so a car key it delivered may still act.
 */
internal class BackgroundTask(private val kind: Int, private val target: Any) : () -> Boolean {
    override fun invoke(): Boolean {
        val session = target as WifiIapSession
        return synchronized(GlobalLock.lock) { GlobalLock.activeSession === session && !session.stopped }
    }
}
