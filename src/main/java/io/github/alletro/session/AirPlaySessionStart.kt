/*
 * Builds and returns the start config for an AirPlay session when invoked as a () -> Any?
 * function, updating SessionManager and SettingsStore along the way. It records an endpoint whose
 * host has dots and no colons, publishes a negotiating state, and picks a connection identity from
 * the Bluetooth peer and the stored candidates. It then binds and restores a backup location keyed
 * by that identity and passes the backup path into SettingsStore.buildStartJson. Before returning,
 * it logs the session origin and the config, reports a start sample and stores sessionHandle as
 * SessionManager's cancel token.
 */
package io.github.alletro.session

import android.content.Context
import app.iap2.CarPlayEndpoint
import app.iap2.ManufacturerInfo
import app.iap2.TransportManager
import app.permission.MathUtil
import app.prefs.SettingsStore
import app.carplay.discovery.CarPlayCtrlServer
import app.session.Negotiating
import kotlin.jvm.internal.Ref

/**
 * Builds the native start config for the negotiated AirPlay session: resolves the
 * connection identity, binds the backup location for it and logs the session origin.
 */
internal class AirPlaySessionStart(
    private val deviceName: String,
    private val deviceType: Int,
    private val configId: String?,
    private val endpoint: ConnectedSessionSocket,
    private val context: Context,
    private val displayName: String,
    private val controller: CarPlayCtrlServer,
    private val endpointRef: Ref.ObjectRef<CarPlayEndpoint>,
    private val bluetoothSession: TransportManager,
    private val controlFd: Int,
    private val startedAt: Long,
    private val sessionHandle: CancelToken,
) : () -> Any? {

    /**
     * Only lowercase, colon-separated MAC addresses match, but btSuffix lowercases its input
     * first, so "AA:BB:CC:DD:EE:FF" still becomes "bt_aabbccddeeff".
     */
    private val macRegex = Regex("(?:[0-9a-f]{2}:){5}[0-9a-f]{2}")

    override fun invoke(): Any? {
        val host = endpoint.target.host
        // The endpoint is saved only when the host has a dot and no colon, which excludes
        // colon-bearing hosts such as IPv6 literals; a null configId is saved as an empty part
        // after the pipe.
        if (host.contains('.') && !host.contains(':')) {
            SettingsStore.lastAirplayEndpoint =
                "${endpoint.target}|${configId ?: ""}"
        }
        SessionManager.publishState(Negotiating("Rust 核心层协商 AirPlay 会话"))

        SessionManager.airplayName = configId
        val playbackDevice = SessionManager.transport
        val remoteAddress = playbackDevice?.remoteMacAddress
        val configuredHeadUnitProfile = SettingsStore.getHeadUnitProfile()
        val discoveredIdentity = ManufacturerInfo.getIdentity(remoteAddress) ?: ""
        // An identity containing winplay or diplay, in any case, selects the WinPlay profile even
        // when the configured profile differs, while an unknown identity becomes an empty string
        // and never matches.
        val looksWinPlayProfile = discoveredIdentity.lowercase().let {
            it.contains("winplay") || it.contains("diplay")
        }
        val winPlayCompatibilityProfile =
            configuredHeadUnitProfile == "winplay" || looksWinPlayProfile
        // Identity preference: the remote Bluetooth MAC, then the previously bound identity,
        // then the known Wi-Fi entry (not for WinPlay head units); each must be a MAC address.
        val connectionIdentity = remoteAddress?.takeIf { it.btSuffix() != null }
            ?: SessionManager.boundIdentity?.takeIf { it.btSuffix() != null }
            ?: SessionManager.knownWifi?.takeIf { !winPlayCompatibilityProfile && it.btSuffix() != null }
        // This logs whenever a known Wi-Fi candidate exists but was not chosen, and because equals
        // returns false for null, a null connectionIdentity also logs.
        if (SessionManager.knownWifi != null && !SessionManager.knownWifi.equals(connectionIdentity)) {
            SessionManager.log(
                "RECEIVER: Wi-Fi 历史候选=${SessionManager.knownWifi}；当前蓝牙对端=${remoteAddress ?: "无"}" +
                    "，凭证身份=${connectionIdentity ?: "由接收端 /info 判定"}；不以共享网络历史覆盖实际接收端",
            )
        }
        // This is overwritten on every start, and it becomes null when no candidate passes the MAC
        // check.
        SessionManager.boundIdentity = connectionIdentity
        // The backup must be created and restored before the config is built, because its file
        // path is part of the config.
        val backup = MathUtil.createBackupLocation(context.filesDir, connectionIdentity)
        SessionManager.restoreBackup(backup)
        SessionManager.backupLocation = backup

        val config = SettingsStore.buildStartJson(
            deviceName, deviceType, displayName, backup.file.absolutePath,
            connectionIdentity, SessionManager.sessionSeed,
        )
        val inviteAttached = controller.tokenHolder.get() != null
        SessionManager.log(
            "SESSION-ORIGIN: ctrlInvite=$inviteAttached endpointFromInvite=${endpointRef.element.fromInvite} " +
                "bluetoothSession=${bluetoothSession.isRunning} " +
                "knownWifi=${SessionManager.knownWifi != null} network=${SessionManager.currentNetwork}",
        )
        SessionManager.log("CORE +${SessionManager.appLogNow()}ms 引擎配置：$config")
        SessionManager.log("CORE: 调用 nativeStart（$deviceName:$deviceType fd=$controlFd）")
        reportSample(SessionManager.tracker, startedAt, SessionKey.AIRPLAY_START)
        SessionManager.cancelToken.set(sessionHandle)
        return config
    }

    /**
     * Returns `bt_` followed by the hex digits when this is a MAC address, else null.
     */
    private fun String?.btSuffix(): String? {
        // A null receiver or a blank-padded string is handled here, so invalid candidates return
        // null and the elvis chain moves on to the next source.
        val mac = this?.trim()?.lowercase() ?: return null
        if (!macRegex.matches(mac)) return null
        return "bt_${mac.replace(":", "")}"
    }
}
