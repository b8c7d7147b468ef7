/*
 * Reacts to a car's Bluetooth ACL link coming up or going down by steering the shared
 * SessionManager state. On a disconnect it first schedules removal of an accepted RFCOMM socket
 * from that same car once that socket is no longer connected. If auto-connect is enabled, or a
 * session is connected when the link drops, further handling follows. A connect either releases
 * the session, starts the foreground service or session, or hands off to a connect coroutine. A
 * disconnect either pauses outbound traffic to keep a Wi-Fi CarPlay session or launches an exit
 * coroutine, and a handled event that does not return early ends in a deduplicated log line.
 */
package io.github.alletro.session

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.bluetooth.discovery.BluetoothGuard
import io.github.alletro.autowake.AlleTroService
import io.github.alletro.core.RustCoreBridge
import kotlinx.coroutines.launch
import app.prefs.SettingsStore
import app.permission.MathUtil
import bluetooth.BluetoothState

class BluetoothConnectionHandler : (Context, BluetoothDevice, Boolean) -> Unit {
    override fun invoke(ctx: Context, device: BluetoothDevice, connected: Boolean) {
        val appContext = ctx.applicationContext
        // Updated on every event, before any of the auto-connect checks below can return early.
        BluetoothState.aclConnected = connected
        if (!connected) {
          val aclMac = runCatching { device.address }.getOrNull()
          // An accepted RFCOMM socket from this car that is no longer connected is stale
          var staleRfcomm: (() -> Unit)? = null
          if (aclMac != null) {
            val session = SessionManager.transport?.session
            if (session != null) {
              val reference = session.acceptedSocket
              val onCleared: (BluetoothSocket) -> Unit = { socket -> session.dropAcceptedSocket(socket, aclMac) }
              val socket = reference.get()
              if (socket != null) {
                val sameDevice = runCatching { socket.remoteDevice.address.equals(aclMac, ignoreCase = true) }.getOrDefault(false)
                if (sameDevice) {
                  val disconnected = runCatching { !socket.isConnected }.getOrDefault(false)
                  if (disconnected) {
                    // compareAndSet clears the reference only if it still holds this exact socket,
                    // so a socket accepted in the meantime is not dropped and the drop callback
                    // runs at most once per cleanup.
                    staleRfcomm = {
                      if (reference.compareAndSet(socket, null)) {
                        onCleared(socket)
                      }
                    }
                  }
                }
              }
            }
          }
          // The cleanup runs on the session scope rather than on the thread delivering this
          // callback.
          staleRfcomm?.let { cleanup ->
            SessionManager.scope.launch { cleanup() }
          }
        }
        val autoConnect = SettingsStore.isAutoConnectOnBt
        // && binds tighter than ||, so this reads autoConnect || (!connected && isConnected()),
        // meaning a disconnect is still handled without auto-connect while a session is up.
        if (autoConnect || !connected && SessionManager.isConnected()) {
          if (connected && !SessionManager.isSessionActive()) {
            SessionManager.releaseSession(appContext)
          } else if (connected || SessionManager.isConnected() || SessionManager.isSessionActive()) {
            if (connected) {
              val permission = MathUtil.permissionFor(appContext)
              // Without the permission the session is released and the method returns before the
              // log step at the end.
              if (!permission.isGranted) {
                SessionManager.releaseSession(appContext)
                return
              }
              val mac = runCatching { device.address }.getOrNull()
              if (mac != null) {
                if (mac != SessionManager.targetMac) {
                  SessionManager.targetMac = mac
                  val name = try { device.name } catch (e: SecurityException) { null }
                  SessionManager.logMessage("AUTO: 本轮 iAP2 目标锁定为 ACL 车机 $mac（${name ?: "?"}）")
                }
                // The guard receives the address before prepare runs, and is told of the ACL
                // connect only after prepare.
                BluetoothGuard.setAddress(mac)
                SessionManager.prepare(appContext)
                BluetoothGuard.onAclConnected(appContext, device, mac)
              }
              // An already connected session gets the connect coroutine; otherwise the session is
              // opened through the foreground service, or directly if that service is already
              // running.
              val alreadyConnected = SessionManager.isConnected()
              if (alreadyConnected) {
                SessionManager.scope.launch(block = AclConnectCoroutine(appContext))
              } else {
                if (!AlleTroService.isRunning) {
                  val started = runCatching {
                    val intent = Intent(appContext, AlleTroService::class.java)
                      .setAction("io.github.alletro.action.AUTO_START")
                      .putExtra("io.github.alletro.extra.DEVICE", device)
                    appContext.startForegroundService(intent)
                  }
                  val error = started.exceptionOrNull()
                  if (error != null) {
                    // Starting the foreground service was refused; open the session directly
                    SessionManager.logMessage("AUTO: FGS 启动被拦（${error.message}）——降级直接拉起会话")
                    SessionManager.startSession(appContext)
                  }
                } else {
                  SessionManager.startSession(appContext)
                }
              }
            } else {
              // The generation is read here, before the launch, and handed to the exit coroutine
              // together with the device address.
              val generation = SessionManager.generation
              val rfcommDeviceAddress = runCatching { device.address }.getOrNull()
              // With Wi-Fi CarPlay active and the native core able to keep it, only outbound
              // traffic is paused and the exit coroutine is not launched.
              if (SessionManager.wifiCarPlayActive.get() && RustCoreBridge.nativeCanKeepWifiSession()) {
                SessionManager.transport?.session?.setOutboundPaused(true)
                SessionManager.logMessage("HANDOFF: ACL 退场，保留 RFCOMM 收发与当前 Wi-Fi CarPlay 会话")
              } else if (SessionManager.isConnected() && !SessionManager.handoffPending && !SessionManager.isPendingStart()) {
                SessionManager.scope.launch(block = AclExitCoroutine(generation, appContext, rfcommDeviceAddress))
              }
            }
            val name = try { device.name } catch (e: SecurityException) { null }
            val label = name ?: "未知设备"
            val mac = runCatching { device.address }.getOrNull()
            // The key joins address and state, e.g. "AA:BB:CC:DD:EE:FF/false", and a failed
            // address read gives "?/false".
            val messageText = "${mac ?: "?"}/${connected}"
            val now = SystemClock.elapsedRealtime()
            // Skip repeating the same device/state line within 1.5 s
            if (!(messageText == SessionManager.lastLogKey && now - SessionManager.lastLogTime < 1500L)) {
              SessionManager.lastLogKey = messageText
              SessionManager.lastLogTime = now
              SessionManager.logMessage("AUTO: 车机蓝牙 ${if (connected) "连上" else "断开"}（$label）")
            } else {
              // A suppressed repeat still refreshes the time, so a steady burst stays silent:
              // events at 0, 1000 and 2200 ms log only the first, since 2200 − 1000 < 1500.
              SessionManager.lastLogTime = now
            }
          }
        }
    }
}
