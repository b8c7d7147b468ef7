/*
 * Opens system settings screens and related pages when called, picking the action by kind. Each
 * branch either builds an Android intent or delegates to a helper such as PermissionHelper,
 * MusicBridge or ShizukuTools. Several kinds share identical bodies: 0 and 12, 1 and 11, 2 and 10,
 * 4 and 14, 8 and 13. Every call returns Unit, and most intent launches run inside runCatching so
 * that a failed start is dropped.
 */
package app.headunit

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.util.PermissionHelper
import io.github.alletro.carui.MusicBridge
import io.github.alletro.session.SessionManager
import shizuku.shell.ShizukuTools

// Shared callback: opens one of several settings screens or pages, chosen by kind.
class SettingsNavigator(
    val context: Context,
    val kind: Int
): () -> Any? {

        /**
         * Kinds 0 through 15 have their own branches. Any other value, including a negative one,
         * runs the else branch.
         */
        override fun invoke(): Any? {
            when (kind) {
            // Tries the overlay-permission screen for this package first. Only if that start
            // throws does it fall back to the app-details screen, and a failure there is discarded
            // as well.
            0 -> {
                val context = context
                val parent = context.packageName
                val result = runCatching {
                    val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.fromParts("package", parent, null))
                    // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
                    // Context that is not an Activity.
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                // The result is checked only for an exception, so a successful first launch skips
                // the fallback.
                if (result.exceptionOrNull() != null) {
                    runCatching {
                        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        context.startActivity(intent.setData(Uri.fromParts("package", parent, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }

            1 -> {
                val context = context
                PermissionHelper.requestIgnoreBatteryOptimization(context)
            }

            2 -> {
                val context = context
                // openAutoStartSettings reports through its Boolean whether it opened a screen. On
                // false, the generic app settings page is opened instead.
                val autoStart = PermissionHelper.openAutoStartSettings(context)
                if (!autoStart) {
                    PermissionHelper.openAppSettings(context)
                }
            }

            3 -> {
                val context = context
                // Starts a session through SessionManager, tagged "manual", with the literal
                // arguments shown.
                SessionManager.startSession(context, true, "manual", null)
            }

            4 -> {
                val context = context
                runCatching {
                    context.startActivity(
                        Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }

            5 -> {
                val context = context
                // openUrl drops the failure when nothing can handle the link.
                openUrl(context, "https://github.com/example-dev/alletro")
            }

            6 -> {
                val context = context
                runCatching {
                    // Does the same as openUrl, written inline.
                    context.startActivity(
                        Intent("android.intent.action.VIEW", Uri.parse("https://github.com/example-dev/alletro/blob/main/docs/HEADUNIT-PROFILES.md")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }

            7 -> {
                val context = context
                val intent = Intent("android.settings.WIRELESS_SETTINGS")
                context.startActivity(intent)
            }

            8 -> {
                val context = context
                MusicBridge.openAccessSettings(context)
            }

            // Targets one component by its explicit package and class name.
            // ActivityNotFoundException is thrown when that component is absent, and
            // SecurityException when the system refuses it. Each case shows its own long toast,
            // and any other exception reaches the caller.
            9 -> {
                try {
                    val intent = Intent().setClassName(
                        "com.miui.carlink",
                        "com.carwith.launcher.settings.phone.UCarScreenSettingsActivity"
                    )
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "\u65e0\u6cd5\u6253\u5f00 CarWith \u8bbe\u7f6e\uff0c\u8bf7\u4ece\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u8fdb\u5165\u3002", Toast.LENGTH_LONG).show()
                } catch (e: SecurityException) {
                    Toast.makeText(context, "\u7cfb\u7edf\u9650\u5236\u6253\u5f00 CarWith \u8bbe\u7f6e\uff0c\u8bf7\u4ece\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u8fdb\u5165\u3002", Toast.LENGTH_LONG).show()
                }
            }

            10 -> {
                val context = context
                val autoStart = PermissionHelper.openAutoStartSettings(context)
                if (!autoStart) {
                    PermissionHelper.openAppSettings(context)
                }
            }

            11 -> {
                val context = context
                PermissionHelper.requestIgnoreBatteryOptimization(context)
            }

            12 -> {
                val context = context
                val parent = context.packageName
                val result = runCatching {
                    val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.fromParts("package", parent, null))
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                if (result.exceptionOrNull() != null) {
                    runCatching {
                        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        context.startActivity(intent.setData(Uri.fromParts("package", parent, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }

            13 -> {
                val context = context
                MusicBridge.openAccessSettings(context)
            }

            14 -> {
                val context = context
                runCatching {
                    context.startActivity(
                        Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }

            15 -> {
                val context = context
                runCatching {
                    context.startActivity(
                        Intent("android.intent.action.VIEW", Uri.parse("https://github.com/RikkaApps/Shizuku/releases/latest")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }

            else -> {
                val context = context
                // startManager returns false when it could not start the manager. In that case the
                // download page is opened.
                val started = ShizukuTools.startManager(context)
                if (!started) {
                    ShizukuTools.openDownloadPage(context)
                }
            }
        }
        // The return value is the same for every kind, so callers can only rely on the side
        // effects.
        return Unit
    }
}

/** 用浏览器打开网址；没有可处理的应用时不做任何事。 */
internal fun openUrl(context: Context, url: String) {
    // Uri.parse does not validate the string. The only failure handled here is one thrown by
    // startActivity, for example when no app handles the link, and it is swallowed.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
