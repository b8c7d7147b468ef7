package app.navigation

/**
 * 地图应用链路 SDK 的回调接口：HudLinkSession 的回调 Binder 以这个描述符应答 INTERFACE_TRANSACTION，
 * 并以它校验每个回调（控制接口是 com.amap.linksdk.aidldefine.ILinkSdkControl）。
 */
object HudAuthClient {
    const val CALLBACK_DESCRIPTOR = "com.amap.linksdk.aidldefine.ILinkSdkCallback"
}
