/*
 * Answers incoming control frames by queuing reply frames in pendingMessages under the request id,
 * and drops a queued reply when its paired acknowledgement id arrives. handleMessage returns true
 * for every id it recognises, including malformed or ignored requests, and false otherwise, so a
 * caller can route the frame elsewhere. updateDeviceProfile picks the field table used for 0x4157
 * and whether 0xAE00 replies are split per field, so it must run before those requests arrive to
 * take effect.
 */
package app.iap2

import app.bluetooth2.PacketUtils

class Iap2Handler(
    private val deviceName: String,
    private val logger: (String) -> Unit,
) {
  /**
   * Read afresh on each 0xAE00 request, so replies reflect the state at that moment.
   */
  private val snapshotSource: () -> Iap2Power = AppContextHolder::snapshot
  /**
   * A repeated request id replaces the earlier frame list, and an acknowledgement removes it.
   */
  val pendingMessages = mutableMapOf<Int, List<Frame>>()
  private var activeProfile = defaultProfile
  private var isMgu55Bmw = false
  /**
   * One counter caps diagnostic logging at 64 lines across malformed and successful field requests
   * alike; it keeps counting past the cap.
   */
  private var malformedCount = 0
  /** Set once authentication completed; queued replies are sent only then. */
  var active = false

  fun handleMessage(frame: Frame): Boolean {
    val messageId = frame.messageId
    val body = frame.body
    // These ids clear the response queued for their paired request.
    val ackId =
        when (messageId) {
          0x4156 -> 0x4154
          0x4159 -> 0x4157
          0x4172 -> 0x4170
          // 0x4C02 acts as an acknowledgement only with an empty body; a non-empty one is consumed
          // without clearing anything.
          0x4C02 -> {
            if (body.isNotEmpty()) return true
            0x4C00
          }
          0xAD02 -> 0xAD00
          0xAE02 -> 0xAE00
          else -> null
        }
    if (ackId != null) {
      pendingMessages.remove(ackId)
      return true
    }
    when (messageId) {
      0x4154 -> pendingMessages[messageId] = listOf(Frame(PacketUtils.encodeByteParam(2, 0), 0x4155))
      0x4157 -> {
        val fields = PacketUtils.parseTlvList(body)
        // Each TLV field takes 4 header bytes plus its value, so fields with 1- and 0-byte values
        // must total 9 bytes; any mismatch means extra or truncated data.
        if (fields.sumOf { 4 + it.value.size } != body.size) {
          if (malformedCount++ < 64) logger("IAP2-COMMS: malformed 0x4157 ignored")
          return true
        }
        val fieldIds = fields.map { it.id }.toSet()
        // Keeps the profile's own order; requested ids absent from the profile are silently
        // omitted.
        val selected = activeProfile.filterKeys { it in fieldIds }
        val resp = selected.values.fold(byteArrayOf()) { acc, value -> acc + value }
        if (malformedCount++ < 64)
            logger(
                "IAP2-COMMS: 0x4157 fields=${fieldIds.take(32)} -> 0x4158 fields=${selected.keys} body_bytes=${resp.size}")
        pendingMessages[messageId] = listOf(Frame(resp, 0x4158))
      }
      0x4170 -> {
        val fields = PacketUtils.parseTlvList(body)
        if (fields.sumOf { 4 + it.value.size } != body.size) {
          if (malformedCount++ < 64) logger("IAP2-LIST: malformed 0x4170 ignored")
          return true
        }
        val fieldIds = fields.map { it.id }.toSet()
        // Field 1 is answered with field 0 and field 6 with field 5; an empty request yields an
        // empty 0x4171 body.
        val capabilities =
            (if (1 in fieldIds) PacketUtils.encodeByteParam(0, 0) else byteArrayOf()) +
                (if (6 in fieldIds) PacketUtils.encodeByteParam(5, 0) else byteArrayOf())
        if (malformedCount++ < 64) {
          val respFields = PacketUtils.parseTlvList(capabilities).map { it.id }
          logger(
              "IAP2-LIST: 0x4170 fields=${fieldIds.take(32)} -> 0x4171 fields=$respFields body_bytes=${capabilities.size}; box-compatible, no list records")
        }
        pendingMessages[messageId] = listOf(Frame(capabilities, 0x4171))
      }
      0x4C00 -> {
        if (body.isNotEmpty()) return true
        // Cuts the name at the first NUL and to 128 characters; a blank result falls back to the
        // fixed name.
        val trimmed = deviceName.substringBefore('\u0000').take(128)
        val displayName = if (trimmed.isBlank()) "AlleTro" else trimmed
        pendingMessages[messageId] =
            listOf(
                Frame(
                    PacketUtils.concatAndWrap(
                        0,
                        PacketUtils.encodeNulString(0, displayName),
                        PacketUtils.encodeNulString(1, InstanceIds.instanceId),
                        PacketUtils.encodeByteParam(2, 0)),
                    0x4C01))
      }
      0x4C03,
      0x4C05 -> {
        val fields = PacketUtils.parseTlvList(body)
        // Malformed bodies are dropped here without logging.
        if (fields.sumOf { 4 + it.value.size } != body.size) return true
        // Only answer when field 0 holds our NUL-terminated name.
        val nameField = fields.singleOrNull { it.id == 0 }
        if (nameField?.value?.contentEquals(InstanceIds.instanceId.encodeToByteArray() + 0.toByte()) != true)
            return true
        // 0x4C05 withdraws the replies queued for an earlier 0x4C03 instead of queuing its own.
        if (messageId == 0x4C05) {
          pendingMessages.remove(0x4C03)
          return true
        }

        val name = PacketUtils.encodeNulString(0, InstanceIds.instanceId)
        // Only empty-valued fields count as requests; fields 5, 6 and 4 each add one 0x4C04 frame
        // in that order, so requesting all three queues three frames.
        val identificationIds = fields.filter { it.value.isEmpty() }.map { it.id }.toSet()
        pendingMessages[messageId] =
            buildList {
              if (5 in identificationIds) {
                add(Frame(name + PacketUtils.encodeByteParam(8, 0), 0x4C04))
              }
              if (6 in identificationIds) {
                add(Frame(name + PacketUtils.encodeByteParam(9, 0), 0x4C04))
              }
              if (4 in identificationIds) {
                add(
                    Frame(
                        name +
                            PacketUtils.encodeParam(byteArrayOf(), 6) +
                            PacketUtils.encodeNulString(1, "1") +
                            PacketUtils.encodeByteParam(7, 100),
                        0x4C04))
              }
            }
      }
      0xAD00 -> pendingMessages[messageId] = listOf(Frame(PacketUtils.encodeByteParam(0, 1), 0xAD01))
      0xAE00 -> {
        val fields = PacketUtils.parseTlvList(body)
        if (fields.sumOf { 4 + it.value.size } != body.size) return true
        // A request carrying any field value is treated as invalid and dropped.
        if (fields.any { it.value.isNotEmpty() }) return true
        val snap = snapshotSource()
        val requestedFields = fields.map { it.id }.toSet()
        // An entry is added only if requested, present in the snapshot and in range: a charging
        // state of 3 or a level of 101 is left out, not clamped.
        val entries = buildList<ByteArray> {
          if (4 in requestedFields)
              snap.externalCharger?.let { add(PacketUtils.encodeByteParam(4, if (it) 1 else 0)) }
          if (5 in requestedFields)
              snap.chargingState?.toInt()?.let { state ->
                if (state in 0..2) add(PacketUtils.encodeByteParam(5, state))
              }
          if (6 in requestedFields)
              snap.level?.toInt()?.let { level ->
                if (level in 0..100) add(PacketUtils.encodeU16Param(6, level))
              }
        }
        pendingMessages[messageId] =
            if (isMgu55Bmw) {
              entries.map { Frame(it, 0xAE01) }
            } else {
              listOf(Frame(entries.fold(byteArrayOf()) { acc, value -> acc + value }, 0xAE01))
            }
      }
      else -> return false
    }
    return true
  }

  fun updateDeviceProfile(model: String?, manufacturer: String?) {
    val bmw = manufacturer == "BMW Group"
    isMgu55Bmw = bmw && model == "MGU-55-BMW"
    // Matches "MGU" exactly or any "MGU-" prefix ignoring case, so "mgu-x" qualifies but "mgu"
    // does not.
    val mgu = model == "MGU" || (model != null && model.startsWith("MGU-", ignoreCase = true))
    activeProfile = if (bmw && mgu) bmwProfile else defaultProfile
  }

  companion object {
    /**
     * Each profile maps a field id to ready-encoded TLV bytes; this one answers ten ids with zero.
     */
    private val defaultProfile =
        buildMap<Int, ByteArray> {
          listOf(0x0005, 0x0006, 0x0007, 0x0008, 0x000C, 0x000D, 0x000E, 0x000F, 0x0010, 0x0011)
              .forEach { put(it, PacketUtils.encodeByteParam(it, 0)) }
        }
    private val bmwProfile =
        buildMap<Int, ByteArray> {
          ((0x0000..0x0002) + (0x0004..0x0011)).forEach { id ->
            put(
                id,
                when (id) {
                  0x0000 -> PacketUtils.encodeByteParam(id, 5)
                  0x0001 -> PacketUtils.encodeByteParam(id, 4)
                  0x0004 -> PacketUtils.encodeNulString(id, "Mobile")
                  0x0005 -> PacketUtils.encodeByteParam(id, 1)
                  0x0006 -> PacketUtils.encodeByteParam(id, 1)
                  else -> PacketUtils.encodeByteParam(id, 0)
                })
          }
        }
  }
}
