/*
 * Lists two map apps with their id, label and package, and builds for each an am start shell
 * command that launches its car-mode activity on one display.
 */
package io.github.alletro.carui

enum class MapProvider(
    val id: String,
    val label: String,
    val packageName: String,
) {
  AMAP("amap", "高德地图", "com.autonavi.minimap"),
  BAIDU("baidu", "百度地图", "com.baidu.BaiduMap");

  fun carLaunchCommand(displayId: Int, presentation: MapPresentation, initial: Boolean): String {
    val activity =
        when (this) {
          // A first launch opens the splash activity; later launches open the map activity
          // directly.
          AMAP -> "com.autonavi.map.activity." + if (initial) "UcarSplashActivity" else "UcarMapActivity"
          BAIDU -> "com.baidu.hicar.HiCarWelcomeScreen"
        }
    // Only AMAP depends on presentation: CARD selects the MAP_PREVIEW category, and its screenMode
    // comes from presentation.mode, while BAIDU always sends 1.
    val category =
        if (this == AMAP && presentation == MapPresentation.CARD) "MAP_PREVIEW" else "UCAR"
    val mode = if (this == AMAP) presentation.mode else 1
    return "am start --activity-single-top " +
        "-n $packageName/$activity " +
        "-a com.ucar.intent.action.UCAR " +
        "-c com.ucar.intent.category.$category " +
        "--ez isUcarMode true --ei screenMode $mode --ei displayId $displayId " +
        "--ez isUCarNaviUseVerticalScreenLayout false --display $displayId"
  }
}
