/*
 * Dispatches on kind to one of several one-argument callbacks. Kind 0 applies a debug-log toggle
 * to the session manager, the stored settings and the session state. Other kinds filter or
 * reformat text lines and map entries, stop a native session, close or detach file descriptors,
 * accept Bluetooth connections, clear a stale Wi-Fi request, or format bytes and integers as hex.
 * Each branch casts p1 to the type it expects, so an argument of the wrong type throws
 * ClassCastException. Kind 1 does nothing, and any kind above 27 falls to the lowercase byte
 * formatter.
 */
package app.headunit

import android.bluetooth.BluetoothServerSocket
import android.net.LinkAddress
import android.os.ParcelFileDescriptor
import app.carplay.discovery.WifiJoiner
import app.prefs.SettingsStore
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionKey
import io.github.alletro.session.SessionManager
import io.github.alletro.session.SocketProvider
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.Locale

/** One-argument callbacks for logging, sockets and hex formatting, selected by [kind]. */
class SocketCallbacks(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val enabled = p1 as Boolean
            SessionManager.debugLogEnabled = enabled
            SettingsStore.requirePrefs().edit().putBoolean("debug_log_enabled", enabled).apply()
            // copy replaces only logRecording and keeps the rest of the current session state.
            SessionManager.sessionState.value = SessionManager.sessionState.value.copy(logRecording = enabled)
            SessionManager.appendLog("LOG: ${"\u65e5\u5fd7\u8bb0\u5f55\u5df2"}${if (enabled) "\u5f00\u542f" else "\u6682\u505c"}")
            Unit
        }
        1 -> Unit
        2 -> run {
            val line = (p1 as String)
            // Drops blank lines and lines that start with a run of dashes.
            !(line.isBlank() || line.startsWith("---------"))
        }
        3 -> !(p1 as String).isBlank()
        4 -> run {
            val line = p1 as String
            // With limit 2, everything after the first space stays in stateHex. A line with no
            // space gives a single part and makes the destructuring throw. For example, "ABC 01"
            // becomes "ESTABLISHED@ABC".
            val (addrHex, stateHex) = line.split(' ', limit = 2)
            // Hex TCP state codes
            val stateName = when (stateHex) { "0A" -> "LISTEN"; "01" -> "ESTABLISHED"; else -> stateHex }
            "$stateName@$addrHex"
        }
        5 -> {
            val (key, ts) = p1 as Map.Entry<*, *>
            "${key as SessionKey}@${ts as Long}ms"
        }
        6 -> run {
            val (key, msg) = p1 as Map.Entry<*, *>
            "${key as SessionKey}:${msg as String}"
        }
        7 -> (p1 as String).trim()
        8 -> {
            RustCoreBridge.nativeStopCarWith(p1 as Long)
            Unit
        }
        9 -> {
            val fd = p1 as Int
            // A failure while adopting or closing the descriptor is caught by runCatching and
            // ignored.
            runCatching { ParcelFileDescriptor.adoptFd(fd).close() }
            Unit
        }
        10 -> run {
            val joiner = p1 as WifiJoiner
            // Clears the shared fields only when this joiner has no current network and is still
            // the active request, so a newer request is left alone.
            if (joiner.currentNetwork(true) == null && SessionManager.activeRequest === joiner) {
                SessionManager.activeRequest = null
                SessionManager.activeNetwork = null
                SessionManager.activeSocket = null
            }
            Unit
        }
        11 -> (p1 as InetAddress).hostAddress
        // detachFd hands ownership of the raw descriptor to the caller, who must close it.
        12 -> ParcelFileDescriptor.fromSocket(p1 as Socket).detachFd()
        13 -> run { val linkAddress = p1 as LinkAddress; "${linkAddress.address.hostAddress}/${linkAddress.prefixLength}" }
        14 -> SocketProvider.acceptFd(p1 as ParcelFileDescriptor)
        15 -> SocketProvider.isFdUsable(p1 as ParcelFileDescriptor)
        16 -> SocketProvider.detachUdpFd(p1 as DatagramSocket)
        17 -> p1.let { text ->
            val mac = text as String
            // Keeps the text before the first '|' and upper-cases it, for example "aa:bb | x"
            // becomes "AA:BB".
            mac.substringBefore('|').trim().uppercase(Locale.ROOT)
        }
        18 -> {
            val serverSocket = p1 as BluetoothServerSocket
            serverSocket.accept()
        }
        19 -> {
            val serverSocket = p1 as BluetoothServerSocket
            serverSocket.accept()
        }
        // Masking with 0xFF makes negative bytes print as two digits, so -1 gives "FF".
        20 -> String.format(Locale.ROOT, "%02X", (p1 as Byte).toInt() and 0xFF)
        // Unlike kind 20, this formats in lowercase with the default locale; the formatter treats
        // a negative byte as unsigned, so -1 gives "ff".
        21 -> String.format("%02x", p1 as Byte)
        // No padding is applied: 255 gives "0xff", and a negative value gives "0x-1".
        22 -> p1.let { channelNumber -> "0x" + (channelNumber as Int).toString(16) }
        23 -> p1.let { channelNumber -> "0x" + (channelNumber as Int).toString(16) }
        // Pads to at least four hex digits, so 26 gives "0x001a".
        24 -> String.format("0x%04x", p1 as Int)
        25 -> String.format("0x%04x", p1 as Int)
        26 -> String.format("0x%04x", p1 as Int)
        27 -> String.format("0x%04x", p1 as Int)
        else -> String.format("%02x", p1 as Byte)
    }
}
