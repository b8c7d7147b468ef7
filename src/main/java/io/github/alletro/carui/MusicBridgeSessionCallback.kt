/*
 * This media controller callback copies metadata, playback state and queue ids into MusicBridge,
 * notifies snapshotEpoch of each kind of change and then calls publish. Each instance keeps the
 * session generation it was built for. It ignores every event once MusicBridge.sessionGeneration
 * differs, so a replaced controller cannot overwrite current state.
 */
package io.github.alletro.carui

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState

internal class MusicBridgeSessionCallback(
    private val generation: Long,
) : MediaController.Callback() {
    /**
     * The state code of MusicBridge.playback when the callback is built, or null if there is none,
     * is the starting point. Each later state is compared against it to decide whether to request
     * playback audio.
     */
    private val audioResume = PlaybackAudioResume(MusicBridge.playback?.state)

    override fun onMetadataChanged(metadata: MediaMetadata?) {
        if (generation != MusicBridge.sessionGeneration) return
        MusicBridge.snapshotEpoch.metadataChanged()
        MusicBridge.metadata = metadata
        MusicBridge.publish()
    }

    override fun onPlaybackStateChanged(state: PlaybackState?) {
        if (generation != MusicBridge.sessionGeneration) return
        MusicBridge.snapshotEpoch.playbackChanged()
        val shouldResume = audioResume.onState(state?.state)
        MusicBridge.playback = state
        MusicBridge.recordAudioListener("stateCallback resumeIntent=$shouldResume", shouldResume)
        if (shouldResume) MusicBridge.requestPlaybackAudio("playerState")
        if (state?.state == PlaybackState.STATE_PAUSED || state?.state == PlaybackState.STATE_STOPPED) {
            MusicBridge.manualPauseRequested = false
        }
        MusicBridge.publish()
    }

    override fun onQueueChanged(queue: List<MediaSession.QueueItem>?) {
        if (generation != MusicBridge.sessionGeneration) return
        MusicBridge.snapshotEpoch.queueChanged()
        MusicBridge.queueIds = queue?.map { it.queueId }
        MusicBridge.publish()
    }

    override fun onSessionDestroyed() {
        if (generation != MusicBridge.sessionGeneration) return
        MusicBridge.clearController()
        MusicBridge.recordAudioListener("sessionDestroyed")
        MusicBridge.publish()
        MusicBridge.choose()
    }
}
