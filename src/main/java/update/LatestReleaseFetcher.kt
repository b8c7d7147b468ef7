/*
 * Fetches the latest release JSON over a connection from NetworkUtils.openRoutedConnection and
 * turns it into a ReleaseInfo. Returns null when the endpoint answers 404 or the tag is blank, and
 * throws for other failures.
 */
package update

import android.content.Context
import app.carplay.discovery.NetworkUtils
import org.json.JSONObject

/** Queries the GitHub API for the newest published release. */
class LatestReleaseFetcher(private val context: Context) {

  fun fetch(): ReleaseInfo? {
    val conn = NetworkUtils.openRoutedConnection(context,API).apply {
      requestMethod = "GET"
      setRequestProperty("Accept", "application/vnd.github+json")
      setRequestProperty("User-Agent", "AlleTro/0.1.0.591")
    }
    try {
      val code: Int = conn.responseCode
      if (code == 404) return null
      // A 403, and every other status outside 200..299, throws IllegalStateException via error();
      // UpdateChecker publishes that message as Failed.
      if (code == 403) error("GitHub API 限流（稍后再试）")
      if (code !in 200..299) error("GitHub 返回 HTTP $code")

      val body = conn.inputStream.bufferedReader().use { it.readText() }
      val json = JSONObject(body)
      val tag = json.optString("tag_name")
      if (tag.isBlank()) return null
      // Example: tag "v1.2.0" yields version "1.2.0".
      val version = tag.removePrefix("v").removePrefix("V")

      // Only the first asset whose name ends in .apk, in any case, is used; with none, apkUrl is
      // null and apkSize is 0.
      val apk = json.optJSONArray("assets")?.let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }
          .firstOrNull { it.optString("name").endsWith(".apk", ignoreCase = true) }
      }
      return ReleaseInfo(
        tag = tag,
        version = version,
        notes = json.optString("body").trim(),
        pageUrl = json.optString("html_url"),
        apkUrl = apk?.optString("browser_download_url")?.takeIf { it.isNotBlank() },
        apkSize = apk?.optLong("size") ?: 0L,
        publishedAt = json.optString("published_at"),
      )
    } finally {
      conn.disconnect()
    }
  }

  companion object {
    private const val API = "https://api.github.com/repos/example-owner/alletro/releases/latest"
  }
}
