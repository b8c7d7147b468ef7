/*
 * Turns callbacks from the native core into app state: log lines, lifecycle states, stats,
 * navigation cues, console and media keys, microphone audio, display geometry, Wi-Fi iAP2 bytes
 * and pipeline status. Most handlers read and write SessionManager's shared fields (running,
 * attempt, cancelToken, sessionState, latestGeneration) and check them, so events from a cancelled
 * or superseded session are dropped. onState drives the lifecycle: "connected" records pairing and
 * launches the car UI job, while "ended" and "failed" hand off to endSession and restartSession.
 * onPipeline publishes a pipeline summary only for a newer generation and caps its activation
 * logging.
 */
package io.github.alletro.session

import android.os.SystemClock

import app.headunit2.HeadUnitCatalog
import app.bluetooth2.CarPlayUtils
import app.iap2.ManufacturerInfo
import app.iap2.WifiIapSession
import app.iap2.GlobalLock
import identity.buildPairingLabel
import identity.canvasCacheKey
import io.github.alletro.carui.CarDisplayLayout
import io.github.alletro.carui.CarSpeechValidation
import io.github.alletro.carui.CarUiCaster
import io.github.alletro.carui.CarUiSettings
import io.github.alletro.carui.CarVoiceAssistant
import io.github.alletro.carui.DisplayLayout
import io.github.alletro.carui.DisplayRect
import io.github.alletro.carui.MusicBridge
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager.aclIdentity
import io.github.alletro.session.SessionManager.appContext
import io.github.alletro.session.SessionManager.attempt
import io.github.alletro.session.SessionManager.backupLocation
import io.github.alletro.session.SessionManager.cancelToken
import io.github.alletro.session.SessionManager.connected
import io.github.alletro.session.SessionManager.consoleKeysBlocked
import io.github.alletro.session.SessionManager.credentialIdentity
import io.github.alletro.session.SessionManager.currentAttemptLabel
import io.github.alletro.session.SessionManager.describeNetwork
import io.github.alletro.session.SessionManager.endSession
import io.github.alletro.session.SessionManager.currentNetwork
import io.github.alletro.session.SessionManager.fallbackNetworkName
import io.github.alletro.session.SessionManager.identitySource
import io.github.alletro.session.SessionManager.isNavigationActive
import io.github.alletro.session.SessionManager.lastAudioPlaying
import io.github.alletro.session.SessionManager.latencyStats
import io.github.alletro.session.SessionManager.latestGeneration
import io.github.alletro.session.SessionManager.log
import io.github.alletro.session.SessionManager.networkName
import io.github.alletro.session.SessionManager.pendingPhoneIdentity
import io.github.alletro.session.SessionManager.publishState
import io.github.alletro.session.SessionManager.restartSession
import io.github.alletro.session.SessionManager.restoreBackup
import io.github.alletro.session.SessionManager.running
import io.github.alletro.session.SessionManager.scope
import io.github.alletro.session.SessionManager.sessionLive
import io.github.alletro.session.SessionManager.sessionState
import io.github.alletro.session.SessionManager.startJob
import io.github.alletro.session.SessionManager.tokenGuard
import io.github.alletro.session.SessionManager.tracker
import io.github.alletro.session.SessionManager.transport
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.session.AudioStats
import app.session.Connected
import app.session.Negotiating
import app.session.VideoStats
import app.navigation.NavigationMessages
import app.navigation.NavigationStateEncoder
import app.prefs.SettingsStore

/** Event listener installed by Rust session creation paths. */
class RustListener : RustCoreBridge.EventListener {
        /**
         * Together with the next two fields, this remembers the last logged pipeline phase key,
         * the generation it belongs to and how many phase logs that generation has produced. They
         * are read and written only inside the synchronized onPipeline, which resets them when the
         * generation changes.
         */
        private var activationKey = ""
        private var activationGeneration = 0L
        private var activationReports = 0

        override fun onLog(line: String) {
            // Lines with these two prefixes get MusicBridge's current audio-listener snapshot
            // appended; all other lines are logged as they come.
            if (line.startsWith("CARWITH-MEDIA:") || line.startsWith("AUDIO-RESOURCE:")) {
                log("$line ${MusicBridge.audioListenerSnapshot}")
            } else {
                log(line)
            }
        }

        override fun onState(state: String, detail: String?) {
            // The native side may send no detail; it reads as empty.
            val detail = detail.orEmpty()
            // Read before any handling, then passed as expectedIncarnation to endSession or
            // restartSession. Those calls compare against the incarnation current when this event
            // arrived, not one a concurrent restart may have installed.
            val attemptNow = synchronized(tokenGuard) { tokenGuard.currentId }
            log("CORE: [$state] $detail")

            // Once the manager has stopped, these lifecycle states are dropped; "error" and
            // "stopping" still fall through to the bookkeeping below.
            if (!running.get() && state in listOf("activation", "negotiating", "connected", "failed", "ended")) return

            val token = cancelToken.get()
            // When a terminal state is the one that cancels the token (tryCancel returns true),
            // the pipeline is marked inactive and an existing activationFailure is kept over this
            // detail. Handling ends here, so endSession and restartSession are not called for that
            // event.
            if (state in listOf("failed", "ended", "error") && token?.tryCancel(detail) == true) {
                // onPipeline requires a strictly greater generation, so raising latestGeneration
                // to the current one shuts out further summaries from it. For example, after
                // generation 5 ends, a summary with generation 5 is ignored and one with 6 is
                // accepted.
                latestGeneration.accumulateAndGet(sessionState.value.pipeline.generation, ::maxOf)
                sessionState.update { current ->
                    current.copy(
                        pipeline = current.pipeline.copy(
                            active = false,
                            activationFailure = current.pipeline.activationFailure ?: detail,
                        ),
                    )
                }
                return
            }
            // After a cancel request, only "stopping" is processed; every other state from the
            // cancelled session is ignored.
            if (token?.cancelRequested == true && state != "stopping") return
            if (state in listOf("ended", "failed", "error", "stopping")) {
                latestGeneration.accumulateAndGet(sessionState.value.pipeline.generation, ::maxOf)
                sessionState.update { current -> current.copy(
                    pipeline = current.pipeline.copy(active = false),
            ) }
            }

            if (state == "ended" || state == "error") {
                val network = currentNetwork
                val context = appContext
                if (context != null && network != null) {
                    val networkDiagnostic = describeNetwork(context, network)
                    log("NET-END: network=#$network reason=$detail；$networkDiagnostic")
                }
            }
            when (state) {
                "activation" -> {
                    // An unknown phase name makes valueOf throw; runCatching turns that into null
                    // and the event is ignored.
                    val phase = runCatching { SessionKey.valueOf(detail) }.getOrNull() ?: return
                    tracker.recordDetail(attempt, phase)
                    log("ACTIVATION: attempt=$attempt core=${sessionState.value.pipeline.generation} stage=$phase")
                    // Reaching VIDEO_CHANNEL_READY closes the token and cancels its cancelJob.
                    // This happens under the token's lock and only if no cancel was requested
                    // first, so a pending cancel and this close cannot both take effect.
                    if (phase == SessionKey.VIDEO_CHANNEL_READY && token != null) {
                        synchronized(token) {
                            if (!token.cancelRequested) {
                                token.closed = true
                                token.cancelJob.cancel()
                            }
                        }
                    }
                }
                "negotiating" -> {
                    // A new negotiation clears the receiver size override and the published
                    // display layout, so values from an earlier connection are not used until
                    // onDisplaySize or onDisplayLayout report again.
                    SettingsStore.sizeOverride = null
                    CarDisplayLayout.state.value = null
                    publishState(Negotiating(detail))
                }
                "connected" -> {
                    backupLocation?.let { restoreBackup(it) }
                    val currentAttempt = attempt
                    tracker.recordDetail(currentAttempt, SessionKey.CONTROL_READY)
                    tracker.describeAttempts().firstOrNull()?.let { log(it) }
                    MusicBridge.onCarConnected()
                    // 真正连上车机才算连接成功
                    connected = true
                    sessionLive = true

                    // 真正连上车机算「成功连接」——把本次车机记录成「配对」，
                    // 顺带记录当前网络 → 车机 的对应
                    try {
                        // The car identity is the first non-null of: credential identity, the
                        // transport's remote MAC, the ACL identity, then the target car setting. A
                        // null or blank result skips the pairing record and logs a warning
                        // instead. Any exception here is swallowed, so the session continues to
                        // the Connected state.
                        val mac = credentialIdentity
                            ?: transport?.remoteMacAddress // iAP2 对端地址
                            ?: aclIdentity // ACL 广播地址
                            ?: SettingsStore.targetCarMac // 最后兜底：目标车机设置
                        if (!mac.isNullOrBlank()) {
                            val method = identitySource(mac)
                            val brand = HeadUnitCatalog.current.label
                            val ssid = SettingsStore.requirePrefs().getString("target_car_name", null)
                            val name = buildPairingLabel(
                                brand,
                                mac,
                                SettingsStore.targetCarMac,
                                ssid,
                                ManufacturerInfo.cachedName,
                                ManufacturerInfo.cachedSerial,
                                method,
                            )
                            SettingsStore.addPairedCar(mac, name)
                            val network = networkName ?: fallbackNetworkName
                            // The current network is tied to this car only when a network name is
                            // known.
                            if (!network.isNullOrBlank()) SettingsStore.addKnownNetwork(network, mac)
                            log(
                                "PAIR: 已记录配对车机 $name（$mac，来源=${
                                    when {
                                        mac.equals(transport?.remoteMacAddress, true) -> "当前 iAP2 对端"
                                        mac.equals(credentialIdentity, true) -> "本轮凭证身份"
                                        mac.equals(
                                            aclIdentity,
                                            true,
                                        ) -> "ACL 广播"
                                        else -> "目标车机设置"
                                    }
                                }）——「目标车机」列表会标「已配对」",
                            )
                        } else {
                            log("PAIR: ⚠ 会话成功但拿不到车机 MAC（ACL / iAP2 对端 / 目标车机都为空）——本次不写「已配对」标记")
                        }
                    } catch (throwable: Throwable) {
                        // 配对记录失败不影响会话
                    }

                    // The identity is resolved again with the same fallback order, outside the
                    // try, so the Connected state always gets a label even when pairing was
                    // skipped or failed. identitySource is called only with a non-null identity.
                    val identity = credentialIdentity
                        ?: transport?.remoteMacAddress
                        ?: aclIdentity
                        ?: SettingsStore.targetCarMac
                    val tag = buildPairingLabel(
                        HeadUnitCatalog.current.label,
                        identity, SettingsStore.targetCarMac, SettingsStore.requirePrefs().getString("target_car_name", null),
                        ManufacturerInfo.cachedName, ManufacturerInfo.cachedSerial,
                        if (identity != null) identitySource(identity) else null,
                    )
                    publishState(
                        Connected(
                        streamStartMillis = System.currentTimeMillis(), label = tag),
                    )

                    // 启动车机 UI
                    val ctx = appContext ?: return
                    if (consoleKeysBlocked) return
                    // Any earlier start job is cancelled before a new one launches. The car_source
                    // preference (default "car_ui") then selects the CarWith start or the car UI
                    // start, and each gets the attempt captured above.
                    startJob?.cancel()
                    startJob = scope.launch {
                        if (SettingsStore.requirePrefs().getString("car_source", "car_ui") == "carwith") {
                            CarWithStartLambda(currentAttempt, ctx)(this)
                        } else {
                            CarUiStartTask(currentAttempt, ctx)(this)
                        }
                    }
                }
                "stopping" -> Unit
                "ended" -> {
                    // "ended" and "failed" both stop music handling and the caster. "ended" tears
                    // the session down while "failed" restarts it, each with the incarnation read
                    // at entry.
                    MusicBridge.onCarDisconnected()
                    CarUiCaster.stop()
                    endSession(
                        observed = false,
                        expectedIncarnation = attemptNow,
                        reason = detail,
                    )
                }
                "failed" -> {
                    MusicBridge.onCarDisconnected()
                    CarUiCaster.stop()
                    log("SESSION: 媒体会话失败，不重拨旧 RTSP 端点；等待车机重新邀请：$detail")
                    restartSession(
                        reason = detail,
                        expectedIncarnation = attemptNow,
                    )
                }
            }
        }

        override fun onStats(fps: Int, frames: Long, kbps: Long, audioPlaying: Boolean, ducking: Boolean) {
            // Only changes in audio playback are logged. The stats update below runs on every call
            // and keeps the current video resolution.
            if (audioPlaying != lastAudioPlaying) {
                lastAudioPlaying = audioPlaying
                log("AUDIO: playing=$audioPlaying ducking=$ducking")
            }
            sessionState.update { current -> current.copy(
                video = VideoStats(fps, frames, kbps, current.video.resolution),
                audio = AudioStats(audioPlaying, ducking),
            ) }
        }

        override fun onForceKeyFrame() {
            CarUiCaster.requestKeyFrame()
        }

        override fun onCarWithReopen(attempt: Long) {
            // The guard allows one reopen per current attempt; a stale attempt id, or a second
            // request for the same attempt, returns without restarting.
            val state = tokenGuard
            synchronized(state) {
                if (!state.isCurrent(attempt) || state.reopened) return
                state.reopened = true
            }
            // Restart off the native callback thread.
            scope.launch {
                restartSession(
                    reason = "CarWith no-frame=2",
                    expectedIncarnation = attempt,
                )
            }
        }

        override fun onVoiceAssistant() {
            // The predicate given to wake reports whether the manager is still running with the
            // attempt captured here.
            val currentAttempt = attempt
            if (running.get())
                CarVoiceAssistant.wake { running.get() && attempt == currentAttempt }
        }

        override fun onCarWithNavigation(token: Long, json: String) {
            // Both locks are held so the token check and the commit see the same cache state. A
            // token of 0, or one that no longer matches the cache's token, is dropped.
            synchronized(NavigationStateEncoder) {
                synchronized(NavigationStateEncoder.cache) {
                    // A cue is accepted only while its token is current.
                    if (token == 0L || token != NavigationStateEncoder.cache.token) return
                }
                // With navigation inactive or the literal payload "null", the cache is committed
                // with no cue for this token.
                if (!isNavigationActive() || json == "null") {
                    NavigationStateEncoder.cache.commitIfCurrent(token, null, android.os.SystemClock.elapsedRealtime())
                    return
                }
                // Payloads over 2048 characters, malformed JSON, or a missing action or road all
                // become null through runCatching and are committed as no cue. Only turn and
                // distance may be JSON null.
                val cue = runCatching {
                    require(json.length <= 2048)
                    val j = org.json.JSONObject(json)
                    NavigationMessages.buildMessage(
                        j.getInt("action"),
                        if (j.isNull("turn")) null
                        else j.getInt("turn"),
                        if (j.isNull("distance")) null
                        else j.getLong("distance"),
                        j.getString("road"),
                    )
                }.getOrNull()
                if (cue == null) {
                    NavigationStateEncoder.cache.commitIfCurrent(token, null, android.os.SystemClock.elapsedRealtime())
                } else {
                    val now = android.os.SystemClock.elapsedRealtime()
                    // lastToken serves here as the next time a log is allowed. After a cue is
                    // logged at elapsed time 50 000 ms, the next log comes no earlier than 60 000
                    // ms; road text is never logged.
                    if (NavigationStateEncoder.cache.commitIfCurrent(token, cue, now) &&
                        now >= NavigationStateEncoder.lastToken
                    ) {
                        NavigationStateEncoder.lastToken = now + 10_000
                        log("HUD: CarWith结构化导航 state=${cue.state} maneuver=${cue.maneuver} distance=${cue.distanceMeters}m（不记录道路文本）")
                    }
                }
            }
        }

        override fun onMediaKey(usage: Int) {
            if (!running.get()) return
            // Usages that map to a console key go to the caster, unless console keys are blocked,
            // and never reach MusicBridge; any other usage is handled as a media key.
            val action = io.github.alletro.carui.CarConsoleKey.fromInput(usage)
            if (action != null) {
                if (!consoleKeysBlocked) {
                    io.github.alletro.carui.CarUiCaster.onConsoleKey(action)
                }
                return
            }
            appContext?.let { io.github.alletro.carui.MusicBridge.onCarMediaKey(it, usage) }
        }

        override fun onMicrophonePcm(owner: Long, token: Long, pcm: ByteArray, rate: Int, end: Boolean) {
            val currentAttempt = attempt
            val context = appContext
            if (context != null) {
                // The predicate checks that the session is still running, the attempt is unchanged
                // and owner still equals the native voice key token. This lets audio from a
                // superseded voice request be told apart.
                CarSpeechValidation.receive(context, token, pcm, rate, end) {
                    running.get() && attempt == currentAttempt && RustCoreBridge.nativeVoiceKeyToken() == owner
                }
            }
        }

        override fun onNightMode(night: Boolean) {
            CarUiSettings.onCarNight(night)
            log("CARUI: 车机日夜模式 night=$night")
        }

        override fun onDisplayLayout(
            width: Int,
            height: Int,
            viewX: Int,
            viewY: Int,
            viewWidth: Int,
            viewHeight: Int,
            safeX: Int,
            safeY: Int,
            safeWidth: Int,
            safeHeight: Int,
            drawOutside: Boolean,
        ) {
            val layout = DisplayLayout(
                width,
                height,
                DisplayRect(viewX, viewY, viewWidth, viewHeight),
                DisplayRect(safeX, safeY, safeWidth, safeHeight),
                drawOutside,
            )
            // Each report replaces the published layout; "negotiating" resets it to null.
            CarDisplayLayout.state.value = layout
        }

        override fun onDisplaySize(width: Int, height: Int) {
            val size = Pair(width, height)
            // Sizes below 320x240 clear the override: 300x720 clears it, while 1280x720 sets it.
            // The override is set even when the session is not running.
            SettingsStore.sizeOverride = if (width < 320 || height < 240) null else size
            // Canvas caching and the restart check need a running session and a size within
            // 320..8192 by 240..8192. The size is stored under preference keys suffixed with the
            // canvasCacheKey result for the current head unit and credential identity.
            if (running.get() && width in 320..8192 && height in 240..8192) {
                val identity = canvasCacheKey(HeadUnitCatalog.current.id, credentialIdentity)
                if (!identity.isNullOrBlank() && width in 2..8192 && height in 2..8192) {
                    SettingsStore.requirePrefs().edit()
                        .putInt("carwith_canvas_width_$identity", width)
                        .putInt("carwith_canvas_height_$identity", height)
                        .apply()
                }
                val canvasCache = if (identity != null) "saved" else "no_session_identity"
                log("CARWITH-SIZE: receiver=${width}x$height canvas_cache=$canvasCache")
                // When SessionManager.armed is set, a CarWithRestartCheck for the current attempt
                // is launched on the session scope.
                if (SessionManager.armed) scope.launch { CarWithRestartCheck(attempt)(this) }
            }
        }

        override fun onIap2Start(id: Long, deviceId: String, deviceName: String) {
            // Only one Wi-Fi iAP2 session is kept: a start stops the active one, starts the new
            // reader thread, then publishes it. All of this runs under the global lock, so the
            // byte and stop callbacks never see a half-replaced session.
            synchronized(GlobalLock.lock) {
                GlobalLock.activeSession?.stop()
                val session = WifiIapSession(id, deviceId, deviceName)
                session.readerThread.start()
                GlobalLock.activeSession = session
            }
        }
        override fun onIap2Bytes(id: Long, bytes: ByteArray) {
            synchronized(GlobalLock.lock) {
                // Bytes for another session id are dropped. For the matching session, a chunk over
                // 65535 bytes, or one the queue refuses, stops that session; it stays registered
                // as active until a stop or a new start replaces it.
                GlobalLock.activeSession
                    ?.let { session ->
                        if (session.sessionId == id) session else null
                    }?.takeIf {
                        bytes.size > 65535 || !it.queue.offer(bytes)
                    }?.run {
                        log("WIFI-IAP#$id: inbound queue overflow; stopping this link")
                        stop()
                    }
            }
        }
        override fun onIap2Stop(id: Long) {
            synchronized(GlobalLock.lock) {
                // A stop for a different id is ignored, so a late stop from a replaced session
                // does not end the current one.
                GlobalLock.activeSession
                    ?.takeIf { it.sessionId == id }
                    ?.let {
                        it.stop()
                        GlobalLock.activeSession = null
                    }
            }
        }

        /**
         * Synchronized on this listener, so one pipeline report at a time updates the
         * activation-tracking fields.
         */
        @Synchronized
        override fun onPipeline(json: String) {
            // Unparseable status returns before any state changes.
            val summary = CarPlayUtils.parseStatus(json) ?: return
            if (!running.get() || cancelToken.get()?.cancelRequested == true) return
            // First-frame bookkeeping needs written frames, a ready video channel, an accepted
            // record, a READY video stream, and a generation newer than latestGeneration and not
            // older than the published one. noteAttempt runs on every qualifying report, but
            // firstFrameAt is set only once per stats object.
            if (summary.writtenFrames > 0L && summary.videoChannelReady &&
                summary.recordAccepted && summary.videoStream == "READY" &&
                summary.generation > latestGeneration.get() &&
                summary.generation >= sessionState.value.pipeline.generation
            ) {
                val stats = latencyStats
                val attemptLabel = currentAttemptLabel()
                val now = SystemClock.elapsedRealtime()
                synchronized(stats) {
                    stats.noteAttempt(attemptLabel, false)
                    if (stats.firstFrameAt == null) {
                        stats.firstFrameAt = now
                    }
                }
                tracker.recordDetail(attempt, SessionKey.FIRST_VIDEO_FRAME)
                // The pending phone identity is cleared on the first qualifying report whether or
                // not the save succeeds.
                val pending = pendingPhoneIdentity
                if (pending != null) {
                    pendingPhoneIdentity = null
                    if (SettingsStore.phoneIdentity.save(pending.identity, pending.address)) {
                        log("BT: 已将成功推流的稳定手机标识保存到高级设置")
                    }
                }
            }
            // The summary is published only while negotiating or connected, under the same
            // generation rules. With latestGeneration 4 and published generation 5, summaries with
            // generation 5 or 6 are taken and 4 is not.
            sessionState.update { state ->
                val lifecycle = state.link
                if ((lifecycle is Negotiating || lifecycle is Connected) &&
                    summary.generation > latestGeneration.get() &&
                    summary.generation >= state.pipeline.generation
                ) {
                    state.copy(pipeline = summary)
                } else {
                    state
                }
            }
            // Equality shows that this summary is the one now published; only then is activation
            // progress tracked.
            if (sessionState.value.pipeline == summary) {
                val updateKey = "${summary.stateLabel()}/${summary.wifiIap2}/${summary.audioReady}"
                // A new generation resets the phase key and restores the full budget of 16 phase
                // logs.
                if (activationGeneration != summary.generation) {
                    activationGeneration = summary.generation
                    activationKey = ""
                    activationReports = 0
                }
                // A phase is new when its stateLabel/wifiIap2/audioReady key differs from the last
                // logged one. activationKey only advances while the 16-log budget lasts, while the
                // audio-ready notification is not limited by that budget.
                val newPhase = updateKey != activationKey
                // The car's audio channel is ready: music autoplay and the resume of what the last
                // disconnect paused run now.
                if (newPhase && summary.audioReady) MusicBridge.onCarAudioReady()
                if (newPhase && activationReports < 16) {
                    activationKey = updateKey
                    activationReports += 1
                    log(
                        "ACTIVATION-GAP: attempt=$attempt core=${summary.generation} stage=${summary.stateLabel()} " +
                            "wifi_iap2=${summary.wifiIap2} audio_setup=${summary.audioReady} requestUI=${summary.uiRequests}; " +
                            "Wi-Fi iAP2 observed independently; receiver presentation unconfirmed",
                    )
                    tracker.describeAttempts().firstOrNull()?.let { log(it) }
                }
            }
        }

        /**
         * This listener ignores capability reports; NativeSessionListener handles them itself
         * instead of forwarding them here.
         */
        override fun onVideoCapabilities(hevcAllowed: Boolean) {}
    }
