/*
 * Holds shared progress of registering a network request's callback: whether it is ready, and the
 * retry count.
 */
package wifi

/** 选网回调登记的进度：网络工厂的请求是否已接上回调，已试次数与上限（每 150 ms 一次）。 */
class FactoryState {
    @Volatile
    var ready = false
    var attempts = 0
    val maxAttempts = 20
}
