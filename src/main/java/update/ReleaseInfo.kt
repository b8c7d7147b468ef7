package update

/** A published GitHub Release. */
data class ReleaseInfo(
  /** Tag exactly as published. */
  val tag: String,
  /** The tag without a leading "v" or "V". */
  val version: String,
  val notes: String,
  val pageUrl: String,
  /** Download URL of the first *.apk asset, or null if there is none or it is blank. */
  val apkUrl: String?,
  val apkSize: Long,
  val publishedAt: String,
)
