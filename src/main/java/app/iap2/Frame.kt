package app.iap2

/** One iAP2 control message: its parameter body and its 16-bit message id. */
class Frame(val body: ByteArray, val messageId: Int)
