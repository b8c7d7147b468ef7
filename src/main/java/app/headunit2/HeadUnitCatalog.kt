/*
 * Holds the built-in head-unit profiles and picks the profile in use by merging them with profiles
 * loaded through HeadUnitProfiles. findById and current both go through mergeRemote, which reloads
 * the remote list on every call. A remote profile replaces a built-in one with the same id only
 * when the schema check passes, and every built-in slot then goes through withQuirks. Remote
 * profiles with new ids are added at the end. current reads the saved id from SettingsStore on
 * each access, and any id that is not found resolves to bmwId85.
 */
package app.headunit2

import app.prefs.SettingsStore

object HeadUnitCatalog {
    /** 端点模式：先查 mDNS `_airplay._tcp`（档案 preferMdnsAirplay）。 */
    val MDNS_ENDPOINT = EndpointMode("mdns")

    /** 端点模式：只等车机这轮 iAP2 的 0x4301 给出 AirPlay 地址。 */
    val IAP2_ENDPOINT = EndpointMode("iap2")

    /**
     * This is the fallback that findById returns for any unknown id, so a change here also changes
     * behaviour for stale or mistyped settings. Outbound iAP2 and dropping profiles before iAP2
     * are both switched off.
     */
    val bmwId85 = HeadUnitProfile(
        id = "bmw_id85",
        label = "BMW",
        model = "ID7-ID9",
        notes = "兼容 MGU-86 / MGU-55；由车机发起 CarPlay，保留系统蓝牙音频连接。首次连接请在 iDrive 确认授权。",
        validatesDeviceId = false,
        sendCarPlayAvailability = true,
        openEaSessions = true,
        sendTransportIdentifier = true,
        replyPowerUpdates = true,
        dropProfilesBeforeIap2 = false,
        allowOutboundIap2 = false,
        preferMdnsAirplay = true,
        requireAirplayActivation = true,
        useScreenResourceLifecycle = true,
        fallbackAirplayPorts = listOf(7000, 7001, 7100, 17000),
        touchDisplay = null,
        pairingHint = "首次要在 iDrive 里把这个设备选成 CarPlay 手机（车机会弹确认）"
    )

    /**
     * preferMdnsAirplay, validatesDeviceId, replyPowerUpdates and the four fallback ports keep
     * their defaults here. withQuirks forces nbtAudioFirst back to true for this id, even after a
     * remote override.
     */
    val bmwId6 = HeadUnitProfile(
        id = "bmw_id6",
        label = "BMW ID6",
        model = "NBT Evo",
        notes = "NBT Evo 试验配置：按车机声明选择音频，音频先建立，再单次激活会话。保留系统蓝牙音频；尚未实车验证，旋钮输入仍待适配。",
        verified = false,
        sendCarPlayAvailability = true,
        openEaSessions = false,
        sendTransportIdentifier = false,
        dropProfilesBeforeIap2 = false,
        allowOutboundIap2 = false,
        requireAirplayActivation = true,
        useScreenResourceLifecycle = true,
        nbtAudioFirst = true,
        pairingHint = "适用于 NBT Evo，先在车机确认 Apple CarPlay 授权；MGU 和 IDC23 请使用各自配置。"
    )

    /**
     * This is the only built-in with id9ScreenBootstrap set, and withQuirks does not touch this
     * id, so a remote replacement can turn the flag off.
     */
    val bmwId9 = HeadUnitProfile(
        id = "bmw_id9",
        label = "BMW ID9",
        model = "IDC23（ID9）",
        notes = "IDC23 系列试验配置：保留系统蓝牙音频，接受本轮车机会话参数和 IPv6 端点。按主屏声明、HID、屏幕建链后再激活；AAC 音频仍在适配，尚未实车验证。",
        verified = false,
        validatesDeviceId = false,
        sendCarPlayAvailability = true,
        openEaSessions = false,
        sendTransportIdentifier = false,
        replyPowerUpdates = true,
        dropProfilesBeforeIap2 = false,
        allowOutboundIap2 = true,
        preferMdnsAirplay = true,
        requireAirplayActivation = true,
        advertiseOnCurrentWifi = false,
        requireFreshCtrlInvite = false,
        useScreenResourceLifecycle = true,
        id9ScreenBootstrap = true,
        fallbackAirplayPorts = listOf(7000),
        pairingHint = "先在车机确认 Apple CarPlay 授权；此配置仍在适配中，尚未验证音视频正常。"
    )

    /**
     * withQuirks always forces useScreenResourceLifecycle to true and both screen-bootstrap flags
     * to false for this id, whatever a remote copy says.
     */
    val mercedesMbux = HeadUnitProfile(
        id = "mercedes_mbux",
        label = "奔驰 Mercedes-Benz",
        model = "MBUX（MB_D-PP / MB_E-P）",
        notes = "奔驰统一试验路径：MB_D-PP、MB_E-P 均按 MB_D-PP 参考策略，每次会话仅激活一次 RECORD，音频加入和屏幕重建不重复激活；保留蓝牙。尺寸和音频按车机协商，音视频仍待实车验证。",
        verified = false,
        sendCarPlayAvailability = true,
        openEaSessions = false,
        sendTransportIdentifier = true,
        replyPowerUpdates = true,
        dropProfilesBeforeIap2 = false,
        allowOutboundIap2 = true,
        preferMdnsAirplay = true,
        requireAirplayActivation = true,
        useScreenResourceLifecycle = true,
        fallbackAirplayPorts = listOf(7000),
        touchDisplay = null,
        pairingHint = "在车机确认 Apple CarPlay，接受 Wi-Fi 连接提示；MB_D-PP 与 MB_E-P 使用统一奔驰路径，音视频尚待实车验证。"
    )

    /**
     * Together with audiMib3, which takes the default, this is one of two built-ins that drop
     * profiles before iAP2. allowOutboundIap2 and requireAirplayActivation keep their defaults,
     * true and false.
     */
    val generic = HeadUnitProfile(
        id = "generic",
        label = "通用（0.27）",
        model = "任意车机 / 未知车型",
        notes = "0.27 基线 + cardeck 通用序列：0x4300/0xEA00/0x4E0E 全发，发 iAP2 前先断 HFP/A2DP，不主动拆链；端点先查 mDNS `_airplay._tcp`，拿不到退 7000。与 0.27 只差两处：档案 A 不拆链（拆链会丢 CarPlay 图标）、mDNS 优先（0.27 写死 7000，遇 455 连不上）。",
        sendCarPlayAvailability = true,
        openEaSessions = true,
        sendTransportIdentifier = true,
        replyPowerUpdates = true,
        dropProfilesBeforeIap2 = true,
        abortWhenCarPlayWindowClosed = false,
        preferMdnsAirplay = true,
        fallbackAirplayPorts = listOf(7000),
        pairingHint = "首次要在车机里把本机选成 CarPlay 手机（部分车机会弹确认）"
    )

    /**
     * This is the only built-in that validates the device id, skips the availability message and
     * sets touchDisplay. Port 17000 is listed before 7000, so it is tried first as the fallback.
     */
    val winPlay = HeadUnitProfile(
        id = "winplay",
        label = "WinPlay",
        model = "PC AirPlay 接收端",
        notes = "接收端会校验 deviceID（SETUP 必须带本机真实蓝牙 MAC）；控制面优先采用 mDNS 公告端口，1.25 使用 17000，旧版 7000 兜底。",
        validatesDeviceId = true,
        sendCarPlayAvailability = false,
        openEaSessions = false,
        sendTransportIdentifier = false,
        replyPowerUpdates = true,
        dropProfilesBeforeIap2 = false,
        preferMdnsAirplay = true,
        fallbackAirplayPorts = listOf(17000, 7000),
        touchDisplay = "2732x794",
        pairingHint = "先在 WinPlay 点「开始接收」，再让手机连（它不监听时连不上）"
    )

    /**
     * Relies on defaults: dropProfilesBeforeIap2 and allowOutboundIap2 are true, and
     * requireAirplayActivation is false.
     */
    val audiMib3 = HeadUnitProfile(
        id = "audi_mib3",
        label = "Audi MIB3",
        model = "MMI 6318 / 9310 / 3315（参考记录）",
        notes = "未实车验证：保留蓝牙控制链路，兼容仅 mDNS 发现端点及晚到的 0x4301；按车机声明打开 EA 会话。",
        verified = false,
        validatesDeviceId = false,
        sendCarPlayAvailability = true,
        openEaSessions = true,
        sendTransportIdentifier = true,
        replyPowerUpdates = true,
        preferMdnsAirplay = true,
        fallbackAirplayPorts = listOf(7000, 7001, 7100, 17000),
        touchDisplay = null,
        pairingHint = "在 MMI 中选择 Apple CarPlay 并确认手机；接受蓝牙与 Wi-Fi 提示，等待车机完成邀请"
    )

    /**
     * This is the only built-in that sets both advertiseOnCurrentWifi and requireFreshCtrlInvite
     * to true.
     */
    val volkswagenMib = HeadUnitProfile(
        id = "volkswagen_mib",
        label = "大众 Volkswagen",
        model = "VW4131 / VW4211（ID.7 / 帕萨特 2025）",
        notes = "网友实车反馈连接正常：先选定目标车机并连接车机 Wi-Fi，保持蓝牙与广播，等待车机本轮邀请；不使用无邀请的主动直连。",
        verified = true,
        sendCarPlayAvailability = true,
        openEaSessions = false,
        sendTransportIdentifier = true,
        replyPowerUpdates = true,
        dropProfilesBeforeIap2 = false,
        allowOutboundIap2 = true,
        preferMdnsAirplay = true,
        requireAirplayActivation = true,
        advertiseOnCurrentWifi = true,
        requireFreshCtrlInvite = true,
        fallbackAirplayPorts = listOf(7000, 7001, 7100, 17000),
        pairingHint = "先完成系统蓝牙配对，在「目标车机」选定这台大众车机；首次请手动连接车机 Wi-Fi，并在车机确认 Apple CarPlay。"
    )

    /**
     * mergeRemote keeps this order for built-in slots and places any remote-only ids after them.
     */
    val builtinProfiles = listOf(
        bmwId85,
        bmwId6,
        bmwId9,
        generic,
        winPlay,
        audiMib3,
        volkswagenMib,
        mercedesMbux,
    )

    /**
     * Each call reloads remote profiles. For example, with no remote data, "winplay" yields
     * winPlay after withQuirks, and "foo" yields bmwId85 unchanged by withQuirks.
     */
    fun findById(id: String): HeadUnitProfile {
        return mergeRemote().firstOrNull { it.id == id } ?: bmwId85
    }

    /**
     * This getter has no backing field, so each read queries the setting and runs a full merge.
     */
    val current: HeadUnitProfile
        get() = findById(SettingsStore.getHeadUnitProfile())

    // Remote profiles replace built-in ones with the same id when the schema allows it;
    // remote profiles with unknown ids are appended after the built-in list.
    fun mergeRemote(): List<HeadUnitProfile> {
        // profiles is read after the first reload and schemaVersion after the second, so the
        // schema checked comes from the later load.
        HeadUnitProfiles.reload()
        val remote = HeadUnitProfiles.profiles
        HeadUnitProfiles.reload()
        val schema = HeadUnitProfiles.schemaVersion
        val builtin = builtinProfiles
        // With no remote profiles, the result is the eight built-ins, each passed through
        // withQuirks.
        return if (remote.isEmpty()) {
            builtin.map { it.withQuirks() }
        } else {
            // If remote profiles share an id, associateBy keeps the last one for replacement.
            val remoteById = remote.associateBy { it.id }
            val merged = builtin.mapTo(ArrayList(builtin.size)) { local ->
                val remoteProfile = remoteById[local.id]
                (if (remoteProfile != null && HeadUnitProfiles.meetsRequiredSchema(schema, local.id)) {
                    remoteProfile
                } else {
                    local
                }).withQuirks()
            }
            val builtinIds = builtin.mapTo(mutableSetOf()) { it.id }
            // For example, a remote "generic" that passes the schema check and a remote "foo" give
            // nine entries: the remote generic in slot four, then "foo". Appended profiles skip
            // withQuirks, and every duplicate of a new id is kept.
            merged + remote.filterNot { it.id in builtinIds }
        }
    }
}

/** 车机档案找 AirPlay 端点的方式。 */
class EndpointMode(val id: String)
