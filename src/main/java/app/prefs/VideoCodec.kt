/*
 * The video codec choice; mime selects the encoder and wireId tags each frame.
 */
package app.prefs

import android.media.MediaFormat

/** 推流视频编码：mime 交给 MediaCodec，wireId 随每帧交给原生核心（nativePushVideoFrameWithCodec）。 */
enum class VideoCodec(val mime: String, val wireId: Int) {
    H264(MediaFormat.MIMETYPE_VIDEO_AVC, 0),
    HEVC(MediaFormat.MIMETYPE_VIDEO_HEVC, 1),
}
