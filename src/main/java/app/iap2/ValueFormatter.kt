/*
 * Converts one argument according to a fixed kind: host:port text, hex bytes, session descriptor
 * text, array size, string edits, or saving a manual Bluetooth MAC.
 */
package app.iap2

import android.os.Parcel
import app.prefs.ObservationManager
import app.prefs.SettingsStore
import io.github.alletro.session.HostPort

// Each kind is a separate formatting or settings callback.
class ValueFormatter(
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? =
        when (kind) {
            0 -> (arg as HostPort).let { it.host + ":" + it.port }
            // Masking with 0xff prints -1 as "ff" instead of the sign-extended "ffffffff".
            1 -> "%02x".format((arg as Byte).toInt() and 0xff)
            2 -> "%02x".format((arg as Byte).toInt() and 0xff)
            // Formatter adds 256 to a negative Byte, so -1 also prints "ff"; the else branch
            // prints "FF".
            3 -> "%02x".format(arg as Byte)
            4 -> (arg as SessionDescriptor).let { "" + it.id + "/k" + it.kind + "/v" + it.version }
            5 -> (arg as ByteArray).size.toString()
            6 -> (arg as SessionDescriptor).let { "" + it.id + "/" + it.kind + "/" + it.version }
            7 -> {
                arg as Parcel
                Unit
            }
            // A string with no colon is returned whole; "a:b:c" gives "b:c".
            8 -> (arg as String).substringAfter(':')
            9 -> (arg as String).trim().toString()
            10 -> "%02x".format((arg as Byte).toInt() and 0xff)
            11 -> (arg as String).startsWith("WifiInfo: ", false)
            12 -> {
                // Stores the value, null included, then calls ObservationManager.refresh.
                SettingsStore.requirePrefs().edit().putString("manual_bt_mac", arg as String?).apply()
                ObservationManager.refresh()
                Unit
            }
            else -> "%02X".format(arg as Byte)
        }
}
