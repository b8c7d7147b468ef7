package app.carplay.discovery

/** 收包载体：payload + scopeId。*/
data class Reply(val bytes: ByteArray, val scopeId: Int)
