/*
 * Writes the given log lines as one text file into Download/AlleTro through MediaStore and returns
 * the path string; every error is wrapped in the Result. The content starts with a header of '#'
 * lines (export time, app version, device, notes, then the repository's current lines). A blank
 * line and the raw lines follow. The MediaStore row is inserted as pending, filled, and then
 * marked not pending. A failed write deletes the row.
 */
package io.github.alletro.session

import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import app.permission.ComposeSupport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class LogExporter(
    private val lines: List<String>
) {
    suspend fun run(): Result<String> {
        return runCatching {
            val context = requireNotNull(SessionManager.appContext) {
                "Repo 未初始化"
            }
            // Uses device-local time, giving file names of the form
            // alletro-log-yyyyMMdd-HHmmss.txt.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            val displayName = "alletro-log-$stamp.txt"
            val content = buildString {
                append("# AlleTro 调试日志  导出于 $stamp").append('\n')
                append("# 应用 ${ComposeSupport.getAppVersionString(context)}").append('\n')
                append("# 设备 ${ComposeSupport.describeDevice()}").append('\n')
                append("# 说明：以下时间戳为本机时间；保留的落盘日志（含上一份轮转，读取失败时回退当前日志）共 ${lines.size} 行").append('\n')
                append("# 连接摘要：CONTROL_READY=控制就绪；VIDEO_WRITING=已有视频写出；均不代表车机已进入桌面或实际出声").append('\n')
                append("# ACTIVATION-GAP/PIPELINE.activation_gaps 分别核对邀请、iAP2、资源、主屏及媒体；Wi-Fi iAP2 未就绪是独立观察，不强制套用所有接收端").append('\n')
                // Lines from logRepo.lines() get a '# ' prefix so they stay inside the header
                // block; the raw lines follow the blank line.
                SessionManager.logRepo.lines().forEach { previousLine ->
                    append("# ").append(previousLine).append('\n')
                }
                append('\n')
                lines.forEach { line ->
                    append(line).append('\n')
                }
            }.toByteArray()

            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, displayName)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(
                    MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/AlleTro"
                )
                // IS_PENDING=1 keeps the entry hidden from other apps until it is written; it is
                // cleared again after the stream closes.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = requireNotNull(
                resolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values
                )
            ) {
                "MediaStore 插入失败"
            }

            try {
                val stream = checkNotNull(resolver.openOutputStream(uri)) {
                    "输出流打开失败"
                }
                stream.use { output ->
                    output.write(content)
                }
            } catch (e: Throwable) {
                // Removes the half-written pending row; any failure of the delete itself is
                // swallowed so that the original exception is the one rethrown.
                runCatching { resolver.delete(uri, null, null) }
                throw e
            }

            // Reuses values with only IS_PENDING=0, so the update publishes the file without
            // touching other columns. The returned path is built from the display name rather than
            // read back from the resolver.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            "/storage/emulated/0/Download/AlleTro/$displayName"
        }
    }
}
