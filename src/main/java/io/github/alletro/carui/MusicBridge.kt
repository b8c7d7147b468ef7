/*
 * Tracks one media session chosen from the sessions visible to a notification listener. It mirrors
 * that session's metadata, playback state and queue into the `state` flow, and sends transport,
 * rating and media-key actions back to it. Session lookup runs on a background query, and its
 * snapshot is applied on the main looper only if the same listener is still attached and the
 * snapshot epoch accepts it. Car connect, audio-ready and disconnect callbacks set flags on the
 * main thread. The one-second ticker and `resumeAfterReconnect` read those flags to auto-play or
 * resume a package, which is persisted in the "car_playback" preferences. Display helpers guarded
 * by `displayLock` create one virtual display at a time, fed either by a card surface or by an
 * ImageReader, and `touch` injects motion events into it.
 */
package io.github.alletro.carui

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.ImageReader
import android.media.MediaMetadata
import android.media.Rating
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.view.KeyEvent
import android.view.Surface
import androidx.core.app.NotificationManagerCompat
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.AppLog
import io.github.alletro.spike.SpikeShell
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import rikka.shizuku.Shizuku
import shizuku.shell.ShizukuTools

/**
 * 音乐会话桥：跟踪当前 MediaSession、发布播放状态，处理车机连接/断开与车机媒体键，
 * 并把音乐 App 画面投到虚拟显示上。
 */
object MusicBridge {
    private const val TAG = "AlleTro-Music"

    /** 音乐虚显尺寸。 */
    val MUSIC_DISPLAY_W = 1080
    val MUSIC_DISPLAY_H = 1920

    /**
     * Written only by `showInView` from the texture size. It is volatile so that reads from other
     * threads see the latest values. Until the first `showInView` it keeps the music display size.
     */
    @Volatile
    var viewW: Int = 1080
        private set
    @Volatile
    var viewH: Int = 1920
        private set
    private var baseW = 1080
    private var baseH = 1920
    /**
     * Set by `attach` and cleared by `detach`. Most entry points return early while this is null.
     * Async session results compare identity with it so that results belonging to an earlier
     * listener are dropped.
     */
    internal var service: NotificationListenerService? = null
    /**
     * Replaced only in `choose` when the session token changes, and always after `clearController`
     * has reset `metadata`, `playback`, `queueIds` and `ratingType`, so those four fields always
     * describe this controller or are null.
     */
    internal var controller: MediaController? = null
    internal var metadata: MediaMetadata? = null
    internal var playback: PlaybackState? = null
    /** 播放队列 id（非播放队列的会话为 null）。 */
    internal var queueIds: List<Long>? = null
    /** 当前 controller 的评分类型（Rating.RATING_*）。 */
    private var ratingType: Int = 0
    /**
     * Set from the auto-play setting in `onCarConnected` and consumed once in `onCarAudioReady`.
     * It is cancelled by supported car media keys and by `playPause`.
     */
    private var autoPlayPending = false
    /**
     * `resumeAfterReconnect` acts only when both this flag and `carAudioReady` are true.
     * `carAudioReady` becomes true only in `onCarAudioReady` while connected, and is reset on both
     * connect and disconnect.
     */
    private var carConnected = false
    private var carAudioReady = false
    /**
     * An elapsedRealtime time in milliseconds, where 0 means no deadline. For example, with
     * auto-play armed at 100000 the deadline is 115000, and the first tick after that drops
     * `resumePackage`.
     */
    private var autoPlayDeadline = 0L
    /**
     * This is the first choice in `choose`. `attach` seeds it from the default-package setting,
     * falling back to the persisted "preferred_package".
     */
    private var preferredPackage: String? = null
    /**
     * Mirrored in the "resume_package" preference so that it survives a re-attach. It is cleared
     * after a successful resume, on timeout, on a manual pause before disconnect, and on any
     * supported media key or `playPause`.
     */
    private var resumePackage: String? = null
    /**
     * Set by `playPause`. When it is true at disconnect time, nothing is paused or remembered for
     * resume.
     */
    internal var manualPauseRequested = false
    private var playbackPrefs: SharedPreferences? = null
    /**
     * Session state is changed on this looper: the ticker, the session listener, session
     * callbacks, query results and `onMusicThread` blocks all run here.
     */
    private val main = Handler(Looper.getMainLooper())
    private val _state = MutableStateFlow(NowPlaying())
    val state: StateFlow<NowPlaying> = _state
    /** 会话切换会使切换前采集的 metadata/playback/queue 快照失效。 */
    internal val snapshotEpoch = MusicSnapshotEpoch()

    /** 最近一次音频监听状态摘要。 */
    @Volatile
    internal var audioListenerSnapshot: String = "listener=false callback=false target=none state=null"
        private set
    private var callback: MediaController.Callback? = null
    private var callbackRegistered = false
    /**
     * Incremented by every `clearController`. It is passed to each registered session callback and
     * compared after media-key dispatch to tell whether the session was swapped meanwhile.
     */
    internal var sessionGeneration = 0L
    private var sessionsListener: MediaSessionManager.OnActiveSessionsChangedListener? = null
    /**
     * Results are delivered through `main.post`, so the completion lambda in `choose` always runs
     * on the main looper. Failures are only logged with the query name.
     */
    private val sessionQueries =
        musicQuery<SessionSnapshot>("music-session-query")
    /**
     * Holds "package|sessionCount" so that a selection is logged only when it differs from the
     * last logged one while casting.
     */
    private var lastChoiceKey = ""
    private var permissionDenied = false
    /**
     * Uses the IO dispatcher with a SupervisorJob, so a failing shell launch or display job does
     * not cancel its siblings.
     */
    private val launchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes creation and release of the single virtual display, since `idleDisplayId` and
     * `idleReader` are shared by the card display and the ImageReader display.
     */
    private val displayLock = Mutex()
    internal val packageSwitchRevision = AtomicLong()
    /**
     * Holds -1 when there is no display. Both display kinds store their id here, so at most one
     * exists at a time.
     */
    private var idleDisplayId: Int = -1
    private var idleReader: ImageReader? = null
    private var viewTexture: SurfaceTexture? = null
    /** 卡片虚显的渲染目标。 */
    internal var viewSurface: Surface? = null
    /** 最近一次 choose 的时刻。 */
    private var lastRefreshAt = 0L
    /**
     * Incremented once per media key. The paired count is reset on car connect and limits detailed
     * key logging to the first 120 keys of each connection.
     */
    private var mediaDiagnosticId = 0L
    private var mediaDiagnosticCount = 0

    /** 每秒心跳：推进度、定期重选会话、处理续播。 */
    private val ticker = object : Runnable {
        // Re-posts itself every second. `attach` removes any queued copy before posting so that
        // only one chain runs, and `detach` stops it.
        override fun run() {
            if (controller != null) publish()
            // 投屏运行时每 5 秒重新挑选一次会话。
            if (CarUiCaster.running && SystemClock.elapsedRealtime() - lastRefreshAt >= 5_000L) choose(null)
            resumeAfterReconnect()
            main.postDelayed(this, 1_000L)
        }
    }

    /**
     * The executor lambda posts each result to the main looper, and the error lambda logs the
     * failure under the given name.
     */
    private fun <T> musicQuery(name: String): LatestMusicQuery<T> {
        return LatestMusicQuery(
            name,
            { action -> main.post { action() } },
            { error ->
                AppLog.log("MUSIC: $name 失败 ${error.javaClass.simpleName}: ${error.message}")
            },
        )
    }

    /** 优先选首选包；其次「正在播放且有元数据」，再「有标题」，最后任意一个。 */
    internal fun choose(provided: List<MediaController>? = null) {
        // Without an attached listener nothing is queried. A non-null `provided` list comes from
        // the active-sessions listener, and null means the session manager is asked directly.
        val svc = service ?: return
        lastRefreshAt = SystemClock.elapsedRealtime()
        // The token is captured on the main thread before the background lookup. If the session
        // changes before the result arrives, the epoch can refuse the stale fields.
        val observationToken = snapshotEpoch.capture()
        // Copied here so the background lambda reads a value that `setDefaultPackage` or
        // `selectPackage` cannot change mid-query.
        val preferred = preferredPackage
        sessionQueries.submit({
            val manager = svc.getSystemService(MediaSessionManager::class.java)
            var denied = false
            val sessions = provided ?: run {
                val result = runCatching {
                    manager?.getActiveSessions(ComponentName(svc, MusicNotificationListener::class.java))
                }
                val error = result.exceptionOrNull()
                if (error != null) {
                    // Only a SecurityException marks access as denied, which makes `publish` show
                    // the permission hint. Any other failure just yields an empty session list.
                    denied = error is SecurityException
                    AppLog.log("MUSIC: getActiveSessions 失败: ${error.javaClass.simpleName}: ${error.message}")
                }
                result.getOrNull().orEmpty()
            }
            // Example: with no preferred session present, and sessions [A paused with a title, B
            // playing with metadata], B wins over A. If nothing is playing, A wins because it has
            // a title. An empty list gives null.
            val target = sessions.firstOrNull { it.packageName == preferred }
                ?: sessions.firstOrNull {
                    it.playbackState?.state == PlaybackState.STATE_PLAYING && it.metadata != null
                }
                ?: sessions.firstOrNull { session ->
                    val md = session.metadata
                    md != null && musicTrackText { key -> md.getString(key) }.title.isNotBlank()
                }
                ?: sessions.firstOrNull()
            // Reading the queue is wrapped because it calls into another app's session. Failure or
            // an absent queue both become null.
            val queue = target?.let { c -> runCatching { c.queue?.map { it.queueId } }.getOrNull() }
            SessionSnapshot(
                target,
                target?.metadata,
                target?.playbackState,
                target?.ratingType ?: 0,
                sessions.size,
                denied,
                queue,
            )
        }) { snapshot -> snapshot?.let { choose(svc, observationToken, it) } }
    }

    /**
     * Applies a background snapshot on the main looper. A new controller gets a fresh callback,
     * while the same session only refreshes the fields the epoch still accepts.
     */
    private fun choose(
        svc: NotificationListenerService,
        observationToken: MusicSnapshotEpoch.Token,
        snapshot: SessionSnapshot,
    ) {
        // Drops a snapshot whose listener has since been detached or replaced.
        if (service !== svc) return
        permissionDenied = snapshot.denied
        val best = snapshot.controller
        // Compared by session token, not by object, so a new MediaController for the same session
        // keeps its existing callback. If both sides are null, nothing changes except the refresh
        // and publish below.
        if (best?.sessionToken != controller?.sessionToken) {
            // Clearing first unregisters the old callback and advances the generation and epoch
            // before the new controller is adopted.
            clearController()
            controller = best
            metadata = snapshot.metadata
            playback = snapshot.playback
            queueIds = snapshot.queueIds
            ratingType = snapshot.ratingType
            best?.let { activeController ->
                val registered = MusicBridgeSessionCallback(sessionGeneration)
                // If registration throws, `callbackRegistered` stays false, and that shows up in
                // the audio-listener summary.
                callbackRegistered = runCatching {
                    activeController.registerCallback(registered, main)
                }.isSuccess
                callback = registered
            }
            val key = (best?.packageName ?: "-") + "|" + snapshot.count
            if (CarUiCaster.running && key != lastChoiceKey) {
                lastChoiceKey = key
                AppLog.log("MUSIC: 选中 ${best?.packageName ?: "-"}（共 ${snapshot.count} 个会话）")
            }
        } else if (best != null) {
            // 同一会话下，各类字段只接受 epoch 仍认可的快照。
            if (snapshotEpoch.acceptsMetadata(observationToken)) {
                metadata = snapshot.metadata
            }
            if (snapshotEpoch.acceptsPlayback(observationToken)) {
                playback = snapshot.playback
            }
            if (snapshotEpoch.acceptsQueue(observationToken)) {
                queueIds = snapshot.queueIds
            }
            // The rating type is taken from every snapshot without an epoch check.
            ratingType = snapshot.ratingType
        }
        recordAudioListener(event = "sessionSnapshot")
        publish()
    }

    /**
     * Invalidates everything captured for the old session before dropping references.
     * Unregistering is wrapped because the old session may already be gone.
     */
    internal fun clearController() {
        sessionGeneration += 1
        snapshotEpoch.sessionChanged()
        callback?.let { runCatching { controller?.unregisterCallback(it) } }
        callback = null
        callbackRegistered = false
        controller = null
        metadata = null
        playback = null
        queueIds = null
        ratingType = 0
    }

    /** 切换时在后台关闭上一个音乐 App（仅 Shizuku 可用时）。 */
    private fun closePackage(packageName: String, revision: Long) {
        if (packageName.isBlank()) return
        // Requires both a live Shizuku binder and a granted permission. Otherwise the previous app
        // is simply left running.
        val ready = runCatching {
            Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        if (!ready) return
        launchScope.launch {
            // Skips the force-stop if any later switch, disconnect or detach bumped the revision
            // first. Example: selecting A takes revision 5, and selecting B right after takes 6,
            // so the queued stop for revision 5 does nothing.
            if (packageSwitchRevision.get() != revision) return@launch
            runCatching { ShizukuTools.exec("am force-stop $packageName", 8000L) }
        }
    }

    /** 在卡片 surface 上建虚显，并把当前音乐 App 拉到该虚显。 */
    internal suspend fun createViewDisplay(surface: Surface, dw: Int, dh: Int) {
        // The lock covers only releasing the old display and creating the new one. The app launch
        // below runs outside it.
        val id = displayLock.withLock {
            releaseIdleDisplay()
            val out = runCatching {
                SpikeShell.createDisplay(surface, dw, dh, 160, 0, "alletro-music-view")
            }.getOrNull() ?: ""
            // Takes the number after "id=" in the shell output. Missing or unparsable output gives
            // -1, and any id ≤ 0 returns from the whole function without launching anything.
            val id = Regex("""id=(\d+)""").find(out)?.groupValues?.get(1)?.toIntOrNull() ?: -1
            if (id <= 0) {
                AppLog.log("MUSIC: 建卡片虚显失败：${out.take(100)}")
                return
            }
            idleDisplayId = id
            id
        }
        AppLog.log("MUSIC: 音乐画面进卡片 display=$id ${dw}x$dh")
        // Uses the current session's package, then the non-blank default setting. If neither
        // exists, the display stays empty.
        val pkg = controller?.packageName
            ?: CarUiSettings.defaultMusicPackage.takeIf { it.isNotBlank() }
            ?: return
        val component = runCatching {
            service?.packageManager?.getLaunchIntentForPackage(pkg)?.component
        }.getOrNull() ?: return
        val r = runCatching {
            ShizukuTools.exec("am start -n ${component.flattenToShortString()} --display $id", 8000L)
        }.getOrNull()
        // Shows "ok" on success, otherwise up to 60 characters of the error output, or null when
        // the exec itself threw.
        val status = if (r != null && r.isSuccess) "ok" else r?.err?.take(60)
        AppLog.log("MUSIC: 卡片内拉起 $pkg（$status）")
    }

    /** 按需创建音乐虚显（ImageReader 作后备缓冲），已存在则直接复用。 */
    internal suspend fun ensureIdleDisplay(): Int {
        return displayLock.withLock {
            // Returns whichever display is current. This includes a card display created by
            // `createViewDisplay`, since it shares the same id field.
            if (idleDisplayId > 0) return idleDisplayId
            // A two-buffer RGBA reader of the fixed music size serves as the display surface. It
            // is kept in `idleReader` on success and closed below on failure.
            val reader = runCatching {
                ImageReader.newInstance(MUSIC_DISPLAY_W, MUSIC_DISPLAY_H, PixelFormat.RGBA_8888, 2)
            }.getOrNull() ?: return -1
            val out = runCatching {
                SpikeShell.createDisplay(reader.surface, MUSIC_DISPLAY_W, MUSIC_DISPLAY_H, 160, 0, "alletro-music")
            }.getOrNull() ?: ""
            val id = Regex("""id=(\d+)""").find(out)?.groupValues?.get(1)?.toIntOrNull() ?: -1
            if (id > 0) {
                idleReader = reader
                idleDisplayId = id
                AppLog.log("MUSIC: 音乐虚显就绪 display=$id（${out.take(80)}）")
                return id
            }
            AppLog.log("MUSIC: 建音乐虚显失败：${out.take(120)}")
            runCatching { reader.close() }
            -1
        }
    }

    /** 启动音乐 App：优先经 Shizuku 启到音乐虚显，失败回退普通 am start，再回退 startActivity。 */
    internal suspend fun launchMusicApp(ctx: Context, pkg: String): String {
        // Falls through three tiers. With Shizuku ready but display creation returning -1, the app
        // is started with a plain `am start`. Without Shizuku, or if that fails, `startActivity`
        // is used. The result string names the route taken.
        val intent = runCatching { ctx.packageManager.getLaunchIntentForPackage(pkg) }.getOrNull()
            ?: return "no-launch-intent"
        val component = intent.component
        // Shizuku is only consulted when the launch intent names a component, because every shell
        // command needs it.
        val ready = component != null && runCatching {
            Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        if (component != null && ready) {
            val displayId = ensureIdleDisplay()
            if (displayId > 0) {
                val r = runCatching {
                    ShizukuTools.exec("am start -n ${component.flattenToShortString()} --display $displayId", 8000L)
                }.getOrNull()
                if (r != null && r.isSuccess) return "display-$displayId"
                AppLog.log("MUSIC: 虚显 $displayId 启动失败（${r?.err?.take(80)}），回退普通启动")
            }
            val r = runCatching {
                ShizukuTools.exec("am start -n ${component.flattenToShortString()}", 8000L)
            }.getOrNull()
            if (r != null && r.isSuccess) return "am-start-ok(前台)"
        }
        return runCatching {
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "activity-ok(前台)"
        }.getOrElse { "fail:" + it.javaClass.simpleName }
    }

    /**
     * Ignores zero or negative sizes. It sizes the texture buffer to the view before wrapping it,
     * so the display frames match w×h, and creates the display in the background.
     */
    fun showInView(texture: SurfaceTexture, w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        texture.setDefaultBufferSize(w, h)
        viewW = w
        viewH = h
        val surf = Surface(texture).also { viewSurface = it }
        launchScope.launch { createViewDisplay(surf, w, h) }
    }

    /**
     * Clears `viewSurface` at once. The surface is released only after the display has been
     * released under the lock, so the display stops targeting it first.
     */
    fun hideFromView() {
        val surf = viewSurface
        viewSurface = null
        launchScope.launch {
            displayLock.withLock { releaseIdleDisplay() }
            surf?.release()
        }
    }

    /**
     * Callers hold `displayLock`. The id and reader are reset even when releasing fails, so the
     * next create starts from a clean slate.
     */
    internal fun releaseIdleDisplay() {
        if (idleDisplayId > 0) {
            runCatching { SpikeShell.releaseDisplay(idleDisplayId) }
        }
        idleDisplayId = -1
        runCatching { idleReader?.close() }
        idleReader = null
    }

    /**
     * Reads the id without the lock and does nothing when there is no display. Coordinates are
     * passed through unchanged.
     */
    fun touch(action: Int, x: Int, y: Int) {
        val displayId = idleDisplayId
        if (displayId <= 0) return
        runCatching { SpikeShell.motion(displayId, action, x, y, SystemClock.uptimeMillis()) }
    }

    internal fun diagnostics(): String {
        return "musicAttached=${service != null} selected=${controller?.packageName} " +
            "metadata=${metadata != null} playback=${playback?.state} art=${_state.value.albumArt?.let { "${it.width}x${it.height}" }} " +
            "playing=${_state.value.playing} sessionGeneration=$sessionGeneration"
    }

    /**
     * Extrapolates while playing: position 30000, last update 2000 ms ago and speed 1.0 give
     * 32000. With a duration of 31000 that is clamped to 31000. A negative elapsed time adds
     * nothing, and without a duration only negatives are clamped.
     */
    private fun positionOf(ps: PlaybackState?): Long {
        if (ps == null) return 0
        var pos = ps.position
        if (ps.state == PlaybackState.STATE_PLAYING) {
            val elapsed = SystemClock.elapsedRealtime() - ps.lastPositionUpdateTime
            if (elapsed >= 0) pos += (ps.playbackSpeed * elapsed).toLong()
        }
        val dur = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        return if (dur > 0) pos.coerceIn(0, dur) else pos.coerceAtLeast(0)
    }

    /**
     * Uses the first custom action whose name `FavoriteActionLabels.supported` accepts. `publish`
     * and `toggleFavorite` both rely on this, so they agree on the action.
     */
    private fun favoriteAction(ps: PlaybackState?): PlaybackState.CustomAction? =
        ps?.customActions?.firstOrNull { FavoriteActionLabels.supported(it.name.toString()) }

    /**
     * Builds one NowPlaying from the mirrored fields. Without a controller it clears the artwork
     * and publishes only a reason, which depends on whether session access was denied.
     */
    internal fun publish() {
        val c = controller
        if (c == null) {
            MusicArtwork.clear()
            _state.value = NowPlaying(
                reason = if (permissionDenied) "请在系统设置里授予「通知使用权」" else "未在播放（打开 QQ音乐 / 汽水音乐 任意播放一首）"
            )
            return
        }
        val md = metadata
        val ps = playback
        val pkg = c.packageName
        val svc = service
        val label = runCatching {
            // The `!!` is inside runCatching, so a missing listener or a failed lookup both fall
            // back to the package name.
            val info = svc!!.packageManager.getApplicationInfo(pkg, 0)
            svc.packageManager.getApplicationLabel(info).toString()
        }.getOrDefault(pkg)
        val text = musicTrackText { key -> md?.getString(key) }
        // Passes `publish` as the callback so that artwork resolved later can trigger another
        // publish.
        val art = MusicArtwork.resolve(svc, pkg, md, text) { publish() }
        val r = md?.getRating(MediaMetadata.METADATA_KEY_USER_RATING)?.takeIf { it.isRated }
        val customFav = favoriteAction(ps)
        val pbActions = ps?.actions ?: 0L
        // A name-based UUID over package, NUL and media id gives a 64-bit id that is stable per
        // track and differs when two apps reuse a media id. It is null when the media id is
        // missing or blank.
        val trackToken = md?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)
            ?.takeIf(String::isNotBlank)?.let { mediaId ->
                UUID.nameUUIDFromBytes(
                    "$pkg\u0000$mediaId".toByteArray(),
                ).mostSignificantBits
            }
        // A set heart or thumb rating wins. Otherwise the custom action's name is interpreted by
        // `FavoriteActionLabels.liked`, and with neither the result is null.
        val likedNow = when (r?.ratingStyle) {
            Rating.RATING_HEART -> r.hasHeart()
            Rating.RATING_THUMB_UP_DOWN -> r.isThumbUp
            else -> customFav?.name?.toString()?.let { FavoriteActionLabels.liked(it) }
        }
        // The index of the active item within `queueIds`. It is null for UNKNOWN_ID, for an item
        // not found in the queue, or when there is no queue.
        val queuePosition = ps?.activeQueueItemId
            ?.takeIf { it != MediaSession.QueueItem.UNKNOWN_ID.toLong() }
            ?.let { current -> queueIds?.indexOf(current)?.takeIf { it >= 0 } }
        // Track, count and disc values outside 1..65535, including the 0 returned for a missing
        // key, become null.
        val details = MediaPlaybackDetails(
            itemId = trackToken,
            trackNumber = md?.getLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER)
                ?.takeIf { it in 1L..65_535L }?.toInt(),
            trackCount = md?.getLong(MediaMetadata.METADATA_KEY_NUM_TRACKS)
                ?.takeIf { it in 1L..65_535L }?.toInt(),
            discNumber = md?.getLong(MediaMetadata.METADATA_KEY_DISC_NUMBER)
                ?.takeIf { it in 1L..65_535L }?.toInt(),
            genre = md?.getString(MediaMetadata.METADATA_KEY_GENRE).orEmpty(),
            composer = md?.getString(MediaMetadata.METADATA_KEY_COMPOSER).orEmpty(),
            liked = likedNow,
            queueIndex = queuePosition,
            queueCount = queueIds?.size,
            speed = ps?.playbackSpeed,
        )
        // Here && binds tighter than ||, so either a favorite custom action suffices, or
        // SET_RATING support combined with a heart or thumb rating type.
        val canLike = customFav != null || (pbActions and PlaybackState.ACTION_SET_RATING) != 0L &&
            ratingType in listOf(Rating.RATING_HEART, Rating.RATING_THUMB_UP_DOWN)
        _state.value = NowPlaying(
            available = true,
            packageName = pkg,
            appLabel = label,
            title = text.title,
            artist = text.artist,
            albumArt = art,
            playing = ps?.state == PlaybackState.STATE_PLAYING,
            positionMs = positionOf(ps),
            durationMs = md?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L,
            liked = likedNow ?: false,
            canLike = canLike,
            album = md?.getString(MediaMetadata.METADATA_KEY_ALBUM).orEmpty(),
            playbackStatus = when (ps?.state) {
                // 1 means moving (playing or seeking), 2 means paused or waiting, and 0 covers
                // none, stopped, error and a missing state.
                PlaybackState.STATE_PLAYING, PlaybackState.STATE_FAST_FORWARDING, PlaybackState.STATE_REWINDING -> 1
                PlaybackState.STATE_PAUSED, PlaybackState.STATE_BUFFERING, PlaybackState.STATE_CONNECTING -> 2
                else -> 0
            },
            mediaDetails = details,
        )
    }

    /** 记录音频监听状态摘要；车机已连接时，摘要变化或强制时写日志。 */
    internal fun recordAudioListener(event: String, force: Boolean = false) {
        // The summary is always stored. It is logged only while the car is connected, and then
        // only when it changed or `force` is set.
        val next = "listener=${service != null} callback=$callbackRegistered " +
            "target=${controller?.packageName ?: "none"} state=${playback?.state} denied=$permissionDenied " +
            "generation=$sessionGeneration"
        val changed = next != audioListenerSnapshot
        audioListenerSnapshot = next
        if (carConnected && (changed || force)) {
            AppLog.log("AUDIO-PLAYER: $event $next")
        }
    }

    /**
     * Asks the native core for audio ownership only while connected. Both the queued result and
     * any failure are logged with the current listener summary.
     */
    internal fun requestPlaybackAudio(source: String) {
        if (!carConnected) {
            AppLog.log("AUDIO-PLAYER: claim source=$source skipped=disconnected $audioListenerSnapshot")
            return
        }
        runCatching { RustCoreBridge.nativeRequestAudioOwnership() }
            .onSuccess { queued ->
                AppLog.log("AUDIO-PLAYER: claim source=$source queued=$queued $audioListenerSnapshot")
            }
            .onFailure { error ->
                AppLog.log(
                    "AUDIO-PLAYER: claim source=$source failed=${error.javaClass.simpleName} $audioListenerSnapshot",
                )
            }
    }

    /** 车机音频就绪：按配置自动播放，并尝试续播断开时暂停的包。 */
    fun onCarAudioReady() {
        // Posted without waiting, so the car callback never blocks on the main looper.
        onMusicThread(false) {
            AppLog.log(
                "MUSIC: 音频就绪检查 carConnected=$carConnected pending=$autoPlayPending " +
                    "autoPlayCfg=${CarUiSettings.autoPlayOnConnect} defaultPkg=${CarUiSettings.defaultMusicPackage} " +
                    "resume=$resumePackage",
            )
            if (!carConnected) return@onMusicThread
            carAudioReady = true
            if (autoPlayPending && CarUiSettings.autoPlayOnConnect) {
                // The target is chosen in order: default setting, preferred package, remembered
                // resume package, current session.
                val targetPackage = CarUiSettings.defaultMusicPackage.takeIf { it.isNotBlank() }
                    ?: preferredPackage
                    ?: resumePackage
                    ?: controller?.packageName
                if (targetPackage != null) {
                    resumePackage = targetPackage
                    // Arms `resumePackage` with a 15-second window. The ticker then calls play
                    // once a session for that package appears.
                    autoPlayDeadline = SystemClock.elapsedRealtime() + 15_000
                    val svc = service
                    // The controller switches only later, so the launch below is the target's only one.
                    if (svc != null && controller?.packageName != targetPackage) {
                        // Called with launch=false, this records the preference, pauses and may
                        // close the previous player, and posts a reselection. The launch happens
                        // separately below.
                        selectPackage(svc, targetPackage, launch = false)
                    }
                    if (svc != null && controller?.packageName != targetPackage) {
                        launchScope.launch { launchMusicApp(svc, targetPackage) }
                    }
                    AppLog.log("MUSIC: 音频就绪，准备自动播放 $targetPackage")
                }
            }
            // Cleared even when auto-play is off or no target was found, so a repeated audio-ready
            // signal does not auto-play twice.
            autoPlayPending = false
            resumeAfterReconnect()
        }
    }

    fun onCarConnected() {
        // Waits up to 1.5 s when called off the main looper, so the flags are reset before the
        // caller moves on.
        onMusicThread {
            carConnected = true
            recordAudioListener(event = "connected", force = true)
            mediaDiagnosticCount = 0
            carAudioReady = false
            autoPlayPending = CarUiSettings.autoPlayOnConnect
            autoPlayDeadline = 0
        }
    }

    /** 车机断开：暂停活跃的播放器，并记下要在重连后续播的包。 */
    fun onCarDisconnected() {
        onMusicThread {
            // Bumped before the connected check, so queued force-stops and launches are cancelled
            // even on a duplicate disconnect.
            packageSwitchRevision.incrementAndGet()
            if (!carConnected) return@onMusicThread
            carConnected = false
            carAudioReady = false
            autoPlayPending = false
            autoPlayDeadline = 0
            val svc = service
            val allSessions = svc?.let { s ->
                runCatching {
                    s.getSystemService(MediaSessionManager::class.java)
                        ?.getActiveSessions(ComponentName(s, MusicNotificationListener::class.java))
                }.getOrNull()
            }.orEmpty()
            val activeStates =
                listOf(
                    PlaybackState.STATE_PLAYING,
                    PlaybackState.STATE_BUFFERING,
                    PlaybackState.STATE_CONNECTING,
                )
            // Active sessions from the manager, plus the current controller if it is active but
            // absent from that list.
            val sessions = buildList {
                addAll(allSessions.filter { it.playbackState?.state in activeStates })
                val activeController = controller
                if (activeController != null &&
                    activeController.playbackState?.state in activeStates &&
                    none { it.packageName == activeController.packageName }
                ) {
                    add(activeController)
                }
            }
            // Prefers the current session's package as the one to resume, otherwise the first
            // active one.
            val selected = sessions.firstOrNull { it.packageName == controller?.packageName }
                ?: sessions.firstOrNull()
            // After a manual pause nothing is remembered or paused.
            if (manualPauseRequested) {
                resumePackage = null
                playbackPrefs?.edit()?.remove("resume_package")?.apply()
                return@onMusicThread
            }
            if (sessions.isEmpty()) {
                resumePackage = null
                playbackPrefs?.edit()?.remove("resume_package")?.apply()
                return@onMusicThread
            }
            resumePackage = selected?.packageName
            playbackPrefs?.edit()?.putString("resume_package", resumePackage)?.apply()
            // Every active session is paused, not only the one remembered for resume.
            sessions.forEach { session ->
                runCatching { session.transportControls.pause() }
                    .onFailure { AppLog.log("MUSIC: 断连暂停失败 ${it.message}") }
            }
            AppLog.log("MUSIC: 车机断开，已暂停 ${sessions.joinToString { it.packageName }}")
        }
    }

    /** 车机重连且音频就绪后续播 resumePackage；超过自动播放期限则放弃。 */
    private fun resumeAfterReconnect() {
        // Runs from the ticker every second and after audio-ready, but only while both connected
        // and audio-ready.
        if (!carConnected || !carAudioReady) return
        // A past deadline drops the target. When no deadline is set, the resume keeps being
        // retried every tick while connected.
        if (autoPlayDeadline > 0L && SystemClock.elapsedRealtime() > autoPlayDeadline) {
            resumePackage = null
            autoPlayDeadline = 0L
            AppLog.log("MUSIC: 自动播放等待媒体会话超时")
        }
        val pkg = resumePackage ?: return
        val svc = service ?: return
        val sessions = runCatching {
            svc.getSystemService(MediaSessionManager::class.java)
                ?.getActiveSessions(ComponentName(svc, MusicNotificationListener::class.java))
        }.getOrNull().orEmpty()
        // If the package has no session yet, it returns and tries again on the next tick.
        val target = sessions.firstOrNull { it.packageName == pkg } ?: return
        // The target is cleared only when play() succeeds. A failure leaves it for the next tick.
        runCatching { target.transportControls.play() }
            .onSuccess {
                resumePackage = null
                autoPlayDeadline = 0L
                playbackPrefs?.edit()?.remove("resume_package")?.apply()
                AppLog.log("MUSIC: 车机音频已就绪，恢复 $pkg")
            }
            .onFailure { AppLog.log("MUSIC: 恢复播放失败 ${it.message}") }
    }

    /** 车机 HID 媒体键（usage）：经 CarMediaKeys 路由到当前会话或系统 AudioManager。 */
    fun onCarMediaKey(
        context: Context,
        usage: Int,
        current: () -> Boolean = { true },
    ) {
        onMusicThread(false) {
            // `current` is evaluated on the main looper when the block runs, so the caller can
            // veto keys that have become stale meanwhile.
            if (!current()) return@onMusicThread
            val rx = ++mediaDiagnosticId
            // The post-increment means keys 0 through 119 of a connection are logged in detail.
            val diagnostic = mediaDiagnosticCount++ < 120
            if (diagnostic) {
                AppLog.log(
                    "MEDIA-KEY: rx=$rx usage=0x${usage.toString(16)} connected=$carConnected " +
                        "audioReady=$carAudioReady listener=${service != null} denied=$permissionDenied " +
                        "target=${controller?.packageName ?: "none"} state=${playback?.state} " +
                        "actions=${playback?.actions}",
                )
            }
            // A key code of 0 marks an unsupported usage, which falls through to the drop log
            // below.
            if (carConnected && CarMediaKeys.keyCode(usage) != 0) {
                // Any supported key counts as user intent, so it cancels pending auto-play and any
                // remembered resume.
                autoPlayPending = false
                resumePackage = null
                playbackPrefs?.edit()?.remove("resume_package")?.apply()
                val playingNow = playback?.state == PlaybackState.STATE_PLAYING
                // 0xB0 播放；0xCD 播放/暂停（将要播放时）；0xB5/0xB6 上下曲（正在播放时）。
                if (usage == 0xB0 ||
                    (usage == 0xCD && !playingNow) ||
                    ((usage == 0xB5 || usage == 0xB6) && playingNow)
                ) {
                    requestPlaybackAudio("hid-0x${usage.toString(16)}")
                }
                // Captures the session, metadata, state and generation before dispatch so the
                // delayed observation can compare against them.
                runCatching {
                    val target = controller
                    val metadataBefore = metadata
                    val stateBefore = playback?.state
                    val generation = sessionGeneration
                    val at = SystemClock.uptimeMillis()
                    // Down and up share one timestamp. `CarMediaKeys.dispatch` receives a session
                    // lambda that reports whether either event was accepted, and an AudioManager
                    // fallback lambda.
                    fun event(code: Int, action: Int) = KeyEvent(at, at, action, code, 0)
                    val route = CarMediaKeys.dispatch(
                        usage,
                        { keyCode ->
                            target?.let {
                                val down = it.dispatchMediaButtonEvent(event(keyCode, KeyEvent.ACTION_DOWN))
                                val up = it.dispatchMediaButtonEvent(event(keyCode, KeyEvent.ACTION_UP))
                                if (diagnostic) {
                                    AppLog.log("MEDIA-KEY: dispatch=$rx downAccepted=$down upAccepted=$up")
                                }
                                down || up
                            } ?: false
                        },
                    ) { keyCode ->
                        val audio = context.getSystemService(AudioManager::class.java)
                            ?: error("AudioManager unavailable")
                        audio.dispatchMediaKeyEvent(event(keyCode, KeyEvent.ACTION_DOWN))
                        audio.dispatchMediaKeyEvent(event(keyCode, KeyEvent.ACTION_UP))
                    }
                    // 派发只证明路由；1s 后再对照缓存的会话状态。
                    if (diagnostic) main.postDelayed({
                        // Logs only if still connected and no newer key has arrived, so
                        // observations do not overlap.
                        if (carConnected && mediaDiagnosticId == rx) {
                            AppLog.log(
                                "MEDIA-KEY: observe=$rx after=1000ms " +
                                    "sameSession=${sessionGeneration == generation && controller === target} " +
                                    "metadataChanged=${metadata !== metadataBefore} stateBefore=$stateBefore " +
                                    "stateNow=${playback?.state}; cached callbacks only, not execution confirmation",
                            )
                        }
                    }, 1_000L)
                    AppLog.log(
                        "MEDIA-KEY: id=$rx usage=0x${usage.toString(16)} key=${CarMediaKeys.keyCode(usage)} " +
                            "route=$route target=${target?.packageName ?: "system"}（派发不代表播放器已执行）",
                    )
                }.onFailure {
                    AppLog.log("MEDIA-KEY: 派发失败 usage=0x${usage.toString(16)}: ${it.message}")
                }
                return@onMusicThread
            }
            if (diagnostic) {
                AppLog.log(
                    "MEDIA-KEY: drop=$rx reason=${if (!carConnected) "not-connected" else "unsupported-usage"}",
                )
            }
        }
    }

    /**
     * 在主线程执行会话相关逻辑；wait 为 true 时最多等待 1.5s。
     */
    private fun onMusicThread(wait: Boolean = true, block: () -> Unit) {
        // Already on the main looper, the block runs inline. Waiting on a latch here would block
        // the very thread that has to run it.
        if (Looper.myLooper() == main.looper) {
            block()
            return
        }
        if (!wait) {
            main.post { block() }
            return
        }
        // On timeout the caller proceeds after logging, while the block still runs later on the
        // main looper.
        val latch = CountDownLatch(1)
        main.post {
            try {
                block()
            } finally {
                latch.countDown()
            }
        }
        if (!latch.await(1_500L, TimeUnit.MILLISECONDS)) {
            AppLog.log("MUSIC: 等待连接播放状态处理超时")
        }
    }

    /** 通知变化时补偿刷新：当前包或尚无会话时重选。 */
    fun onNotificationChanged(packageName: String) {
        // Reselects only for the current session's package or when there is none, after
        // invalidating the cached artwork.
        main.post {
            if (controller?.packageName == packageName || controller == null) {
                MusicArtwork.invalidate()
                choose(null)
            }
        }
    }

    // ---- 通知监听绑定/解绑（MusicNotificationListener 生命周期调）----

    fun attach(service: NotificationListenerService) {
        // Re-attaching the same listener is ignored. A different listener first detaches the old
        // one fully.
        val current = MusicBridge.service
        if (current === service) return
        if (current != null) detach()
        AppLog.log("MUSIC: 通知监听已接入（attach）")
        MusicBridge.service = service
        val prefs = service.getSharedPreferences("car_playback", 0)
        playbackPrefs = prefs
        // Restores a resume target saved before the previous detach or process restart.
        resumePackage = prefs?.getString("resume_package", null)
        preferredPackage = CarUiSettings.defaultMusicPackage.takeIf { it.isNotBlank() }
            ?: playbackPrefs?.getString("preferred_package", null)
        permissionDenied = false
        recordAudioListener(event = "attached")
        val manager = service.getSystemService(MediaSessionManager::class.java)
        val component = ComponentName(service, MusicNotificationListener::class.java)
        // The listener is added at most once per attach cycle. `detach` removes it and resets the
        // field.
        if (sessionsListener == null && manager != null) {
            val listener = MediaSessionManager.OnActiveSessionsChangedListener { controllers -> choose(controllers) }
            sessionsListener = listener
            runCatching { manager.addOnActiveSessionsChangedListener(listener, component, main) }
                .onFailure { AppLog.log("MUSIC: addOnActiveSessionsChangedListener 失败: ${it.message}") }
        }
        choose(null)
        // Removing first keeps a single ticker chain even across repeated attaches.
        main.removeCallbacks(ticker)
        main.post(ticker)
        AppLog.log("MUSIC: listener connected（access=${hasAccess(service)}）")
    }

    fun detach(reason: String = "通知使用权已断开") {
        // Cancels queued package switches, stops the ticker and invalidates pending queries.
        // Clearing `service` makes any result still in flight fail the identity check in `choose`.
        packageSwitchRevision.incrementAndGet()
        MusicArtwork.clear()
        main.removeCallbacks(ticker)
        sessionQueries.invalidate()
        clearController()
        val svc = service
        val listener = sessionsListener
        if (listener != null && svc != null) {
            runCatching {
                svc.getSystemService(MediaSessionManager::class.java)?.removeOnActiveSessionsChangedListener(listener)
            }
        }
        sessionsListener = null
        service = null
        recordAudioListener(event = "detached")
        _state.value = NowPlaying(reason = reason)
        AppLog.log("MUSIC: listener disconnected")
    }

    internal fun isAttachedTo(listener: NotificationListenerService): Boolean = service === listener

    /**
     * Both skip calls do nothing when no session is selected.
     */
    fun next() {
        controller?.transportControls?.skipToNext()
    }

    fun previous() {
        controller?.transportControls?.skipToPrevious()
    }

    /**
     * Cancels any auto-play or resume, then toggles the current session. Pausing sets
     * `manualPauseRequested` so a later disconnect will not resume it, and playing first claims
     * car audio.
     */
    fun playPause() {
        autoPlayPending = false
        autoPlayDeadline = 0
        resumePackage = null
        playbackPrefs?.edit()?.remove("resume_package")?.apply()
        val c = controller ?: return
        if (playback?.state == PlaybackState.STATE_PLAYING) {
            manualPauseRequested = true
            c.transportControls.pause()
        } else {
            manualPauseRequested = false
            requestPlaybackAudio("playPause")
            c.transportControls.play()
        }
    }

    /** 重读当前活跃会话。 */
    fun refresh() {
        choose(null)
    }

    fun seekTo(positionMs: Long) {
        controller?.transportControls?.seekTo(positionMs)
    }

    /**
     * Runs only when the published state allows liking. A favorite custom action is preferred,
     * matching `publish`. Otherwise the published liked value is inverted as a heart or thumb
     * rating.
     */
    fun toggleFavorite() {
        onMusicThread {
            val c = controller ?: return@onMusicThread
            if (!_state.value.canLike) return@onMusicThread
            runCatching {
                val action = favoriteAction(playback)
                if (action != null) {
                    c.transportControls.sendCustomAction(action.action, action.extras)
                } else {
                    when (ratingType) {
                        Rating.RATING_HEART ->
                            c.transportControls.setRating(Rating.newHeartRating(!_state.value.liked))
                        Rating.RATING_THUMB_UP_DOWN ->
                            c.transportControls.setRating(Rating.newThumbRating(!_state.value.liked))
                    }
                }
            }.onFailure { AppLog.log("MUSIC: 喜欢操作失败 ${it.message}") }
        }
    }

    /** 在手机主屏打开音乐 App。 */
    fun openOnPhone(pkg: String) {
        if (pkg.isBlank()) return
        launchScope.launch {
            val ctx = service ?: return@launch
            launchMusicApp(ctx, pkg)
        }
    }

    /** 切换音乐 App：停掉并关闭上一个播放器，记住首选包，再在主屏启动目标（[launch] 为 false 时不启动）。 */
    fun selectPackage(context: Context, packageName: String, launch: Boolean = true) {
        // Each call takes a new revision, so shell work queued by earlier switches is skipped.
        if (packageName.isBlank()) return
        val revision = packageSwitchRevision.incrementAndGet()
        val previousPackage = controller?.packageName
        val wasPlaying = playback?.state == PlaybackState.STATE_PLAYING
        // The previous player is paused only if it was playing, but it is closed whenever it
        // differs from the target.
        if (previousPackage != null && previousPackage.isNotBlank() && previousPackage != packageName) {
            if (wasPlaying) {
                runCatching { controller?.transportControls?.pause() }
                AppLog.log("MUSIC: 停止上一个播放器 $previousPackage")
            }
            closePackage(previousPackage, revision)
        }
        preferredPackage = packageName
        (playbackPrefs ?: context.getSharedPreferences("car_playback", 0)).edit()
            .putString("preferred_package", packageName).apply()
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        val component = launchIntent?.component
        val ready = runCatching {
            component != null && Shizuku.pingBinder() &&
                Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        // Shizuku starts the app on display 0. Without Shizuku, startActivity with launch display
        // 0 is used. With launch=false neither runs.
        if (launch && component != null && ready) {
            val command = "am start -n ${component.flattenToShortString()} --display 0"
            launchScope.launch {
                if (packageSwitchRevision.get() != revision) return@launch
                runCatching { ShizukuTools.exec(command, 8000L) }
            }
        } else if (launch && launchIntent != null) {
            runCatching {
                val options = ActivityOptions.makeBasic().setLaunchDisplayId(0)
                context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options.toBundle())
            }.onFailure { AppLog.log("MUSIC: 切换 $packageName 失败 ${it.message}") }
        }
        AppLog.log("MUSIC: 切换音乐 App -> $packageName")
        // The reselection is posted, so it runs after this call returns on the main looper.
        main.post { choose(null) }
    }

    /** 设置默认音乐包并重选会话。 */
    fun setDefaultPackage(packageName: String) {
        // Cancels queued switches. A blank name clears the in-memory preference, so `choose` falls
        // back to playing or titled sessions.
        packageSwitchRevision.incrementAndGet()
        preferredPackage = packageName.takeIf { it.isNotBlank() }
        playbackPrefs?.edit()?.putString("preferred_package", packageName)?.apply()
        main.post { choose(null) }
    }

    fun openAccessSettings(context: Context) {
        runCatching {
            context.startActivity(
                Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /** 是否已授予通知使用权。 */
    fun hasAccess(context: Context): Boolean {
        // Any failure counts as not granted.
        return runCatching {
            NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
        }.getOrDefault(false)
    }

    /**
     * Carries one background lookup to the main looper. Here `count` is the number of sessions
     * seen, and `denied` marks a SecurityException.
     */
    data class SessionSnapshot(
        val controller: MediaController?,
        val metadata: MediaMetadata?,
        val playback: PlaybackState?,
        val ratingType: Int,
        val count: Int,
        val denied: Boolean = false,
        val queueIds: List<Long>? = null,
    )
}
