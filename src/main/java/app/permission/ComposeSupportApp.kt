package app.permission

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build

/**
 * The app's own helpers of ComposeSupport: version and device lines for the log, feedback and
 * About. (The rest of ComposeSupport.kt is Compose/AndroidX internals and stays out of the build.)
 */
object ComposeSupport {
    @JvmStatic
    fun buildHeaderLabel(packageName: Context): String = "AlleTro " + getAppVersionString(packageName) + "｜" + describeDevice()

    @JvmStatic
    fun getAppVersionString(context: Context): String = runCatching {
        // runCatching catches every Throwable, so NameNotFoundException, or NoSuchMethodError
        // from longVersionCode below API 28, yields the fixed fallback text. A null
        // versionName shows as "?".
        val packageInfo: PackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
        val longVersionCode: Long = packageInfo.longVersionCode
        val versionName: String = packageInfo.versionName ?: "?"
        versionName + "（versionCode " + longVersionCode + "）"
    }.getOrElse {
        "未知（无法读取 PackageInfo）"
    }

    @JvmStatic
    fun describeDevice(): String = buildString {
        append(Build.MANUFACTURER)
        append(' ')
        append(Build.MODEL)
        append("（device=")
        val device: String = Build.DEVICE
        append(device)
        val product: String = Build.PRODUCT
        // product is appended only when it is non-blank and differs from device. The same rule
        // applies to incremental against display below, and a blank display prints "?".
        if (!product.isBlank() && product != device) {
            append("、product=")
            append(product)
        }
        append("）｜Android ")
        append(Build.VERSION.RELEASE)
        append("（SDK ")
        append(Build.VERSION.SDK_INT)
        append("）｜系统版本 ")
        val display: String = Build.DISPLAY
        append(display.ifBlank { "?" })
        val incremental: String = Build.VERSION.INCREMENTAL
        if (!incremental.isBlank() && incremental != display) {
            append("（编译 ")
            append(incremental)
            append("）")
        }
    }
}
