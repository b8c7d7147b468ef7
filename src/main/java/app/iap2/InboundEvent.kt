package app.iap2

/** What ProtocolSession hands up from the link, in order of arrival. */
sealed class InboundEvent

/** A body received on the control session. */
class BytesPayload(val bytes: ByteArray) : InboundEvent()

/** A body received on the file-transfer session. */
class BinaryPayload(val bytes: ByteArray) : InboundEvent()

/** The link died; error names the reason. */
class StringPayload(val error: String?) : InboundEvent()
