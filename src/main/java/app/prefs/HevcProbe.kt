package app.prefs

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat

/** 手机是否有支持 HEVC Main 的硬件编码器；首次读取时查询一次。 */
object HevcProbe {
    val supported: Lazy<Boolean> = lazy {
        runCatching {
            // True only for a hardware HEVC encoder advertising Main profile; any query error
            // gives false.
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { codec ->
                codec.isEncoder && codec.isHardwareAccelerated && !codec.isSoftwareOnly && codec.supportedTypes.any { it.startsWith(MediaFormat.MIMETYPE_VIDEO_HEVC) } && runCatching {
                    codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC).let {
                        it.colorFormats.isNotEmpty() && it.profileLevels.any { level -> level.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain }
                    }
                }.getOrDefault(false)
            }
        }.getOrDefault(false)
    }
}
