package app.iap2

/** One session of the link SYN payload: id, kind (0 control, 1 file transfer, 2 EA) and version. */
data class SessionDescriptor(val id: Int, val kind: Int, val version: Int)
