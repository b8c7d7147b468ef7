package app.prefs

import app.iap2.PlatformProbe

/** 手机是否有支持 HEVC Main 的硬件编码器；首次读取时查询一次（PlatformProbe 的编码器查询）。 */
object HevcProbe {
    val supported: Lazy<Boolean> = lazy { PlatformProbe(12)() as Boolean }
}
