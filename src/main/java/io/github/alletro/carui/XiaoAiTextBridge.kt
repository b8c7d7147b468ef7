/*
 * Pushes recognised text as a query to the voice assistant's share activity on the default
 * display. It first checks the text length, that the activity is installed, enabled and exported,
 * and that any permission it demands is held. Each failed check throws instead of sending.
 */
package io.github.alletro.carui

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

internal object XiaoAiTextBridge {
    private const val PACKAGE = "com.miui.voiceassist"
    private const val RECEIVER = "com.miui.voiceassist.action.PUSH_QUERY"
    private const val RECEIVER_COMPONENT =
        "com.xiaomi.voiceassistant.ShareReceiverActivity"
    const val MAX_TEXT_CHARS = 300

    fun send(context: Context, text: String) {
        // Throws IllegalArgumentException for blank text or more than 300 chars.
        require(text.isNotBlank() && text.length <= MAX_TEXT_CHARS) { "识别文字为空或过长" }
        val componentName = ComponentName(PACKAGE, RECEIVER_COMPONENT)
        // Throws PackageManager.NameNotFoundException when the assistant or this activity is
        // absent.
        val receiver = context.packageManager.getActivityInfo(componentName, 0)
        check(
            receiver.enabled &&
                receiver.exported &&
                receiver.applicationInfo.enabled
        ) { "当前小爱文本入口不可用" }
        // A null permission means the activity accepts callers without one.
        val permission = receiver.permission
        if (permission != null) {
            check(context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                "当前小爱文本入口需要本应用没有的权限"
            }
        }
        val intent = Intent(RECEIVER)
            .setComponent(componentName)
            .setType("text/plain")
            .putExtra("assist_query", text)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Display 0 is the default display.
        val option = ActivityOptions.makeBasic().setLaunchDisplayId(0).toBundle()
        context.applicationContext.startActivity(intent, option)
    }
}
