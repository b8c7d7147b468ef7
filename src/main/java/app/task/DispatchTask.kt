package app.task

import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.C
import androidx.lifecycle.Lifecycle
import app.activity.DelayedRunner
import app.bluetooth2.CompanionHelper
import app.capture.SemanticsBridge
import app.connection.ConnectionHolder
import app.connection.ConnectionRegistry
import app.contentcapture.CaptureIds
import app.contentcapture.ViewAutofill
import app.fonts.FontLoader
import app.frame.FrameSyncer
import app.iap2.FrameFormatter
import app.iap2.MacPrefetchCoroutine
import app.iap2.SessionRegistry
import app.iap2.TransportManager
import app.iap2.WifiIapSession
import app.metadata.FontRepo
import app.nodes.SemanticsKeys
import app.permission.IntOffsetPacker
import app.permission.LoaderCallback
import app.semantics.ComposeHostView
import app.semantics.OwnerHolder
import app.semantics.SemanticsEntry
import app.semantics.SemanticsNodeState
import app.session.EglVideoSurface
import app.permission.ComposeSupport
import app.text.PairingRequest
import app.textinput.TextInputAction
import app.textinput.TextInputSession
import app.typeface.FontFiles
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.AppLog
import java.util.concurrent.TimeUnit
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking

class DispatchTask(val kind: Int, val target: Any) : Runnable {

    /**
     * Holds the surface's own monitor so that frameAvailable, targetSize and lastSize are read
     * together. It re-renders only when a frame exists and the target size differs from the last
     * one.
     */
    private fun notifyIfChanged() {
        val eglSurface = target as EglVideoSurface
        synchronized(eglSurface) {
            if (eglSurface.frameAvailable && eglSurface.targetSize != eglSurface.lastSize) {
                eglSurface.render(false)
            }
        }
    }

    /**
     * kind chooses both the cast applied to target and the action taken. A target of the wrong
     * type for its kind fails with ClassCastException.
     */
    override fun run() {
        when (kind) {
            0 -> {
                QueuedWork.perform(target as QueuedWork)
            }
            1 -> {
                val textInputSession = target as TextInputSession
                textInputSession.pendingFrameCallback = null
                // Queued commands are merged in order, so only the final net effect reaches the
                // input method manager.
                val composedList = textInputSession.commandQueue
                var restartState: Boolean? = null
                var activeInputState: Boolean? = null
                val size = composedList.size
                if (size > 0) {
                    for (i in 0 until size) {
                        val textInputCommand = composedList.content[i] as TextInputAction
                        // Ordinal 0 sets restart and active to true, and ordinal 1 sets both to
                        // false. Ordinals 2 and 3 change only the active state, and only when no
                        // ordinal 1 came earlier in this batch.
                        when (textInputCommand.ordinal) {
                            0 -> {
                                restartState = true
                                activeInputState = restartState
                            }
                            1 -> {
                                restartState = false
                                activeInputState = restartState
                            }
                            2, 3 -> {
                                if (restartState != false) {
                                    // Of ordinals 2 and 3, only ShowKeyboard makes the keyboard
                                    // active.
                                    activeInputState = textInputCommand == TextInputAction.ShowKeyboard
                                }
                            }
                        }
                    }
                }
                // Clearing the queue here means the same commands are not applied again on the
                // next run.
                composedList.clear()
                val shouldRestartInput = restartState == true
                val legacyInputConnection = textInputSession.inputMethodManager
                // On a start, input restarts before the keyboard is shown.
                if (shouldRestartInput) {
                    val inputMethodManager = legacyInputConnection.lazyInputMethodManager.value as InputMethodManager
                    val view = legacyInputConnection.view
                    inputMethodManager.restartInput(view)
                }
                if (activeInputState != null) {
                    if (activeInputState) {
                        legacyInputConnection.keyboardController.impl.show()
                    } else {
                        legacyInputConnection.keyboardController.impl.hide()
                    }
                }
                // On a stop, input restarts after the keyboard is hidden, the reverse of the start
                // order.
                if (restartState == false) {
                    val inputMethodManager = legacyInputConnection.lazyInputMethodManager.value as InputMethodManager
                    val view = legacyInputConnection.view
                    inputMethodManager.restartInput(view)
                }
            }
            2 -> {
                val semanticsBridge = target as SemanticsBridge
                if (semanticsBridge.isEnabled()) {
                    val composeView = semanticsBridge.view
                    composeView.measureAndLayout(true)
                    semanticsBridge.compareSubtree(composeView.semanticsOwner.rootNode(), semanticsBridge.previousRoot)
                    semanticsBridge.compareProperties(composeView.semanticsOwner.rootNode(), semanticsBridge.previousRoot)
                    val newNodes = semanticsBridge.currentSemanticsNodes()
                    val keys = newNodes.keys
                    val values = newNodes.metadata
                    var localRepo = semanticsBridge.previousSemanticsNodes
                    val size = values.size - 2
                    // Walk the occupied slots of the node map, eight per metadata word.
                    if (size >= 0) {
                        var index = 0
                        while (true) {
                            val bitMask = values[index]
                            var bitMask2 = bitMask
                            if ((((bitMask.inv() shl 7) and bitMask) and -9187201950435737472L) != -9187201950435737472L) {
                                // Gives 8 for every metadata word except the last, where index ==
                                // size gives 7. For example, 3 words means size is 1, so word 0
                                // scans 8 slots and word 1 scans 7.
                                val length = 8 - (((index - size).inv() ushr 31))
                                for (idx in 0 until length) {
                                    // A slot byte below 128 marks a full slot. Shifting right by 8
                                    // after each slot brings the next slot's byte into the low
                                    // bits.
                                    if ((bitMask2 and 0xffL) < 128L) {
                                        // Slot number is word index times 8 plus byte position, so
                                        // word 2, byte 3 is slot 19.
                                        val key = keys[(index shl 3) + idx]
                                        val entry2 = localRepo.get(key) as SemanticsNodeState?
                                        val entry = newNodes.get(key) as SemanticsEntry?
                                        val associatedData = entry?.node
                                            ?: IntOffsetPacker.fail("no value for specified key")
                                        val contentCard = associatedData.id
                                        val semanticsActions = associatedData.config
                                        // A node absent from the previous snapshot reports its
                                        // text unconditionally.
                                        if (entry2 == null) {
                                            for (semanticsAction in semanticsActions) {
                                                if (semanticsAction.key == SemanticsKeys.Text) {
                                                    val semanticsAction2 = semanticsActions.props[SemanticsKeys.Text]
                                                    val list = (semanticsAction2 as List<*>?)?.firstOrNull()
                                                    // If the Text list is missing or empty, the reported
                                                    // string is "null".
                                                    val actionLabel = list.toString()
                                                    val contentCaptureSession = semanticsBridge.contentCaptureSession
                                                    if (contentCaptureSession != null) {
                                                        val viewAutofillID = ViewAutofill.getAutofillId(contentCaptureSession.view)
                                                        val session = contentCaptureSession.session
                                                        val autofillID = CaptureIds.newAutofillId(session, viewAutofillID, contentCard)
                                                            ?: IntOffsetPacker.fail("Invalid content capture ID")
                                                        CaptureIds.notifyViewTextChanged(session, autofillID, actionLabel)
                                                    }
                                                }
                                            }
                                        } else {
                                            for (semanticsAction3 in semanticsActions) {
                                                if (semanticsAction3.key == SemanticsKeys.Text) {
                                                    val value = ComposeSupport.getOrNull(entry2.config, SemanticsKeys.Text)
                                                    val semanticsAction4 = (value as List<*>?)?.firstOrNull()
                                                    val semanticsAction5 = semanticsActions.props[SemanticsKeys.Text]
                                                    val semanticsAction6 = (semanticsAction5 as List<*>?)?.firstOrNull()
                                                    // A known node reports only when its first Text
                                                    // element changed.
                                                    if (semanticsAction4 != semanticsAction6) {
                                                        val actionLabel = semanticsAction6.toString()
                                                        val contentCaptureSession2 = semanticsBridge.contentCaptureSession
                                                        if (contentCaptureSession2 != null) {
                                                            val viewAutofillID2 = ViewAutofill.getAutofillId(contentCaptureSession2.view)
                                                            val session2 = contentCaptureSession2.session
                                                            val autofillID2 = CaptureIds.newAutofillId(session2, viewAutofillID2, contentCard)
                                                                ?: IntOffsetPacker.fail("Invalid content capture ID")
                                                            CaptureIds.notifyViewTextChanged(session2, autofillID2, actionLabel)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    bitMask2 = bitMask2 shr 8
                                }
                                // A word shorter than 8 slots can only be the last, so the walk
                                // stops here.
                                if (length != 8) {
                                    break
                                }
                            }
                            if (index == size) {
                                break
                            }
                            index++
                        }
                    }
                    // The previous snapshot is rebuilt from the current nodes, so the next run
                    // compares against this one.
                    localRepo.clear()
                    val currentNodes = semanticsBridge.currentSemanticsNodes()
                    val currentKeys = currentNodes.keys
                    val currentValues = currentNodes.values
                    val currentArrayKeys = currentNodes.metadata
                    val size2 = currentArrayKeys.size - 2
                    if (size2 >= 0) {
                        var index = 0
                        while (true) {
                            val bitMask3 = currentArrayKeys[index]
                            var bitMask4 = bitMask3
                            if ((((bitMask3.inv() shl 7) and bitMask3) and -9187201950435737472L) != -9187201950435737472L) {
                                val length2 = 8 - (((index - size2).inv() ushr 31))
                                for (idx2 in 0 until length2) {
                                    if ((bitMask4 and 0xffL) < 128L) {
                                        val idx3 = (index shl 3) + idx2
                                        val key2 = currentKeys[idx3]
                                        val value2 = currentValues[idx3] as SemanticsEntry
                                        localRepo.set(key2, SemanticsNodeState(value2.node, semanticsBridge.currentSemanticsNodes()))
                                    }
                                    bitMask4 = bitMask4 shr 8
                                }
                                if (length2 != 8) {
                                    break
                                }
                            }
                            if (index == size2) {
                                break
                            }
                            index++
                        }
                    }
                    // The root is stored separately because the compareSubtree and
                    // compareProperties calls above take it as their baseline.
                    semanticsBridge.previousRoot = SemanticsNodeState(composeView.semanticsOwner.rootNode(), semanticsBridge.currentSemanticsNodes())
                    semanticsBridge.checkPending = false
                }
            }
            3 -> {
                val lifecycleTracker = target as C
                val activeCount = lifecycleTracker.i
                val lifecycleRegistry = lifecycleTracker.m
                // When i is zero, ON_PAUSE is sent and j is set.
                if (activeCount == 0) {
                    lifecycleTracker.j = true
                    lifecycleRegistry.e(Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP needs h at zero and j set. Because j may be set just above, both events
                // can go out in one run.
                if (lifecycleTracker.h == 0 && lifecycleTracker.j) {
                    lifecycleRegistry.e(Lifecycle.Event.ON_STOP)
                    lifecycleTracker.k = true
                }
            }
            4 -> {
                val lifecyclePhase = target as DelayedRunner
                val runnable = lifecyclePhase.pendingRunnable
                if (runnable != null) {
                    // The runnable is cleared only after it returns. If it throws, pendingRunnable
                    // stays set.
                    runnable.run()
                    lifecyclePhase.pendingRunnable = null
                }
            }
            5 -> {
                target as FrameSyncer
                FrameSyncer.sync(target)
            }
            6 -> {
                val view = target as View
                val inputMethodManager = view.context.getSystemService("input_method") as InputMethodManager
                inputMethodManager.showSoftInput(view, 0)
            }
            7 -> {
                val fontLoader = target as FontLoader
                val objLock = fontLoader.lock
                // With no callback registered under the lock, the fetch is skipped entirely.
                synchronized(objLock) {
                    if (fontLoader.callback == null) {
                        return
                    }
                }
                try {
                    val fontRequest = fontLoader.fetchFonts()
                    val resultCode = fontRequest.resultCode
                    if (resultCode == 2) {
                        synchronized(fontLoader.lock) {
                            // Only acquires and releases the lock.
                        }
                    }
                    // Only result code 0 loads the font. Any other code throws, and the catch
                    // below reports it through onFailed.
                    if (resultCode == 0) {
                        lateinit var result: FontRepo

                        // Each Trace.beginSection has its own finally, so begin and end calls stay
                        // paired even when building the typeface or the metadata throws.
                        try {
                            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")

                            val providerResult = FontFiles.buildTypeface(fontLoader.context, arrayOf(fontRequest))
                            val fontBuffer = LoaderCallback.mapFile(fontLoader.context, fontRequest.uri)
                            if (fontBuffer == null || providerResult == null) {
                                throw RuntimeException("Unable to open file.")
                            }

                            try {
                                Trace.beginSection("EmojiCompat.MetadataRepo.create")
                                val metadataList = IntOffsetPacker.readMetadata(fontBuffer)
                                result = FontRepo(providerResult, metadataList)
                            } finally {
                                Trace.endSection()
                            }

                        } finally {
                            Trace.endSection()
                        }

                        // The callback is read again under the lock. If it is null by now, nothing
                        // is delivered, but cleanUp still runs.
                        synchronized(fontLoader.lock) {
                            val resultField = fontLoader.callback
                            resultField?.onLoaded(result)
                        }
                        fontLoader.cleanUp()
                    } else {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                } catch (e: Throwable) {
                    synchronized(fontLoader.lock) {
                        val resultField = fontLoader.callback
                        resultField?.onFailed(e)
                    }
                    fontLoader.cleanUp()
                }
            }
            8 -> {
                val connectionHolder = target as ConnectionHolder
                val connections = connectionHolder.connections
                // Every bound connection is told of the disconnect before the list is cleared and
                // the holder is unregistered.
                for (serviceConnection in connections) {
                    serviceConnection.onServiceDisconnected(connectionHolder.componentName)
                }
                connections.clear()
                ConnectionRegistry.unregister(connectionHolder)
            }
            9 -> {
                target as PairingRequest
                CompanionHelper.reportError(target, "增强发现授权超时，请确认车机蓝牙已开启后重试")
            }
            10 -> {
                notifyIfChanged()
            }
            11 -> {
                val androidComposeView = target as ComposeHostView
                // The pending flag is cleared before the checks below, so it stays cleared even if
                // they throw.
                androidComposeView.hoverExitPending = false
                val motionEvent = androidComposeView.lastHoverEvent!!
                // 10 is MotionEvent.ACTION_HOVER_EXIT. Any other stored event fails here, and a
                // null one fails at the !! above.
                if (motionEvent.actionMasked != 10) {
                    throw IllegalStateException("The ACTION_HOVER_EXIT event was not cleared.".toString())
                }
                androidComposeView.sendMotionEvent(motionEvent)
            }
            12 -> {
                target as OwnerHolder
                Trace.beginSection("measureAndLayout")
                try {
                    val owner = target.view
                    owner.measureAndLayout(true)
                } finally {
                    Trace.endSection()
                }
                Trace.beginSection("checkForSemanticsChanges")
                // semanticsCheckPending is reset only after both steps finish. If either throws,
                // the flag stays set.
                try {
                    target.checkForSemanticsChanges()
                } finally {
                    Trace.endSection()
                }
                target.semanticsCheckPending = false
            }
            13 -> {
                target as TransportManager
                // runBlocking holds the thread running this task until the prefetch finishes. A
                // failure is only logged, and the handshake resolves the identity again.
                val compo = kotlin.runCatching {
                    runBlocking(EmptyCoroutineContext, MacPrefetchCoroutine(target, null))
                }.exceptionOrNull()
                if (compo != null) {
                    target.onLog.invoke("IAP2: 手机身份预解析未完成，握手时将重新解析")
                }
            }
            else -> {
                val wifiIapSession = target as WifiIapSession
                var itemCount = 0L
                var itemByteCount = 0L
                var announcedReady = false
                var currentPhase = ""
                try {
                    // The loop runs until the session is stopped, the engine fails, a send fails,
                    // or the thread is interrupted.
                    while (!wifiIapSession.stopped && !wifiIapSession.engine.failed) {
                        // The 20 ms poll bounds how long the engine goes without a tick when no
                        // input arrives.
                        val resultList = wifiIapSession.inputQueue.poll(20, TimeUnit.MILLISECONDS)
                        // nanoTime is monotonic, and dividing by 1,000,000 gives milliseconds. For
                        // example, 2,500,000,000 ns becomes 2500.
                        val nowMillis = System.nanoTime() / 1000_000L

                        val framesMade = if (resultList == null) {
                            wifiIapSession.engine.tick(nowMillis)
                        } else {
                            wifiIapSession.engine.receive(resultList, nowMillis)
                        }
                        val newPhase = wifiIapSession.engine.phase()
                        // The phase goes to native code and the log only when it changes, not on
                        // every pass.
                        if (newPhase != currentPhase) {
                            currentPhase = newPhase
                            RustCoreBridge.nativeSetWifiIap2Phase(wifiIapSession.id, currentPhase)
                            AppLog.log("WIFI-IAP#${wifiIapSession.id}: phase=$currentPhase")
                        }
                        val splitCommands = ComposeSupport.splitCommands(framesMade)
                        if (splitCommands.size > 1) {
                            AppLog.log("WIFI-IAP#${wifiIapSession.id}: split output into ${splitCommands.size} commands bytes=${splitCommands.joinToString(transform = FrameFormatter(5))}")
                        }
                        val broken = if (splitCommands.isEmpty()) {
                            false
                        } else {
                            var hasError = false
                            // Sending stops at the first rejected command. The counters include
                            // only commands that native code accepted.
                            for (sentSuccessfully in splitCommands) {
                                val nativeCall = RustCoreBridge.nativeSendIap2(wifiIapSession.id, sentSuccessfully)
                                if (nativeCall) {
                                    itemCount += 1L
                                    itemByteCount += sentSuccessfully.size.toLong()
                                }

                                if (!nativeCall) {
                                    hasError = true
                                    break
                                }
                            }
                            hasError
                        }
                        if (broken) {
                            AppLog.log("WIFI-IAP#${wifiIapSession.id}: transport closed or output queue full")
                            break
                        } else if (wifiIapSession.engine.isReady() && !announcedReady) {
                            RustCoreBridge.nativeMarkWifiIap2Ready(wifiIapSession.id, true)
                            announcedReady = true
                        }
                    }
                } catch (e: InterruptedException) {
                    // Interrupted: stop without logging.
                } catch (e: Exception) {
                    AppLog.log("WIFI-IAP#${wifiIapSession.id}: ${e.javaClass.simpleName}: ${e.message}")
                } finally {
                    // The session is marked stopped before release, so the loop condition is false
                    // from then on.
                    wifiIapSession.stopped = true
                    SessionRegistry.release(wifiIapSession)
                    AppLog.log("WIFI-IAP#${wifiIapSession.id}: END ${wifiIapSession.engine.stats()} native_queued_frames=$itemCount native_queued_bytes=$itemByteCount input_pending=${wifiIapSession.inputQueue.size}")
                    // Native code is always told the session is not ready, then given a final
                    // phase of FAILED or STOPPED depending on the engine state.
                    RustCoreBridge.nativeMarkWifiIap2Ready(wifiIapSession.id, false)
                    RustCoreBridge.nativeSetWifiIap2Phase(wifiIapSession.id, if (wifiIapSession.engine.failed) "FAILED" else "STOPPED")
                    // Pending input is logged above before being discarded here.
                    wifiIapSession.inputQueue.clear()
                }
            }
        }
    }
}
