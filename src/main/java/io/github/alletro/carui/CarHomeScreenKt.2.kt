/*
 * Runs the car home screen's layered UI. Three boolean states (music expanded, apps open, map
 * open) and the `MusicUiState.appView` flag decide which layer shows, and the action helpers open
 * or close them in fixed combinations. Back removes one layer per press, while enter and
 * choose-mode clear several at once. The getters and setters only wrap state holders; the index
 * ones cast `f0_2` to `I.m0_2`. `CarHomeScreen` and `DockButton` are Compose functions that store
 * a re-run lambda in their scope, and `DockButton` draws a clickable tile holding either a bitmap
 * or a tinted icon.
 */
package io.github.alletro.carui

import F.e0_2
import I.e1_2
import I.f0_2
import I.h0_2
import android.content.Context
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import androidx.compose.foundation.layout.c_2
import java.time.LocalTime

/**
 * Tint applied to the vector icon in `DockButton` when no bitmap is supplied.
 */
private val White = b0.J_2.d(4294309370L)

/**
 * Passes each of the rectangle's four fields through `density.l0` separately, uses x and y for the
 * offset and width and height for the size, then wraps the result via `M0.f_2.r`.
 */
private fun carHomeContentBounds(density: N0.b_2, rect: DisplayRect): U.q_2 {
    return M0.f_2.r(c_2.i(androidx.compose.foundation.layout.b_2.d(density.l0(rect.x), density.l0(rect.y)), density.l0(rect.width), density.l0(rect.height)))
}

private fun isMusicExpanded(state: h0_2<Boolean>): Boolean {
    return state.value
}

private fun setMusicExpanded(state: h0_2<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAppsOpen(state: h0_2<Boolean>): Boolean {
    return state.value
}

private fun setAppsOpen(state: h0_2<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMapOpen(state: h0_2<Boolean>): Boolean {
    return state.value
}

private fun setMapOpen(state: h0_2<Boolean>, value: Boolean) {
    state.value = value
}

// Back closes the topmost open layer: music, then apps, then map, then the music app view.
private fun carHomeBackAction(musicState: h0_2<Boolean>, appsState: h0_2<Boolean>, mapState: h0_2<Boolean>): Unit {
    // Only the first open layer in this order is closed, so opening music, apps and map takes
    // three back presses to clear them all.
    if (isMusicExpanded(musicState)) {
        setMusicExpanded(musicState, false)
    } else if (isAppsOpen(appsState)) {
        setAppsOpen(appsState, false)
    } else if (isMapOpen(mapState)) {
        setMapOpen(mapState, false)
    } else {
        // Reached only when all three flags are false; the bridge is hidden before the flag is
        // reset, so the flag stays true if `hideFromView` throws.
        if (MusicUiState.appView) {
            MusicBridge.hideFromView()
            MusicUiState.appView = false
        }
    }
    return Unit
}

/**
 * Clears every overlay layer before asking the map to enter, so entering always starts from the
 * bare home screen.
 */
private fun carHomeEnterAction(mapState: h0_2<Boolean>, musicState: h0_2<Boolean>, appsState: h0_2<Boolean>): Unit {
    setMapOpen(mapState, false)
    setMusicExpanded(musicState, false)
    setAppsOpen(appsState, false)
    MapController.requestEnter()
    return Unit
}

/**
 * The cast throws `ClassCastException` if the holder is any other `f0_2` implementation; the
 * setter and the music-index pair below share this requirement.
 */
private fun carHomePageIndex(state: f0_2): Int {
    return (state as I.m0_2).g()
}

private fun setCarHomePageIndex(state: f0_2, index: Int) {
    (state as I.m0_2).h(index)
}

private fun isBatteryVisible(state: h0_2<Boolean>): Boolean {
    return state.value
}

private fun setBatteryVisible(state: h0_2<Boolean>, value: Boolean) {
    state.value = value
}

private fun carHomeMusicIndex(state: f0_2): Int {
    return (state as I.m0_2).g()
}

private fun setCarHomeMusicIndex(state: f0_2, index: Int) {
    (state as I.m0_2).h(index)
}

private fun carHomeNowPlaying(state: e1_2<NowPlaying>): NowPlaying {
    return state.value
}

private fun isNetworkVisible(state: h0_2<Boolean>): Boolean {
    return state.value
}

private fun setNetworkVisible(state: h0_2<Boolean>, value: Boolean) {
    state.value = value
}

private fun carHomeTitle(state: h0_2<String>): String {
    return state.value
}

private fun setCarHomeTitle(state: h0_2<String>, title: String) {
    state.value = title
}

private fun carHomeAlpha(state: e1_2<Float>): Float {
    return state.value
}

private fun carHomeTime(state: h0_2<LocalTime>): LocalTime {
    return state.value
}

private fun setCarHomeTime(state: h0_2<LocalTime>, time: LocalTime) {
    state.value = time
}

/**
 * Draws with the alpha read from state on every call, so the layer fades as that state changes.
 */
private fun carHomeCanvasLayer(alpha: e1_2<Float>, drawScope: d0.d_2): Unit {
    d0.d_2.Q(drawScope, b0.J_2.c(16777216), carHomeAlpha(alpha), 0L, null, 120)
    return Unit
}

private fun carHomeCloseAction(actionCallback: S1.a_2): Unit {
    actionCallback.a()
    return Unit
}

/**
 * The flag and the launch are mutually exclusive: if `z0` returns true for the package name,
 * `appView` becomes false and `launchMusic` runs; otherwise `appView` becomes true and nothing
 * launches.
 */
private fun carHomeMusicAction(context: android.content.Context, music: e1_2<NowPlaying>): Unit {
    MusicUiState.appView = !a2.l_2.z0(carHomeNowPlaying(music).packageName)
    if (a2.l_2.z0(carHomeNowPlaying(music).packageName)) {
        launchMusic(context, carHomeNowPlaying(music))
    }
    return Unit
}

/**
 * Expanding music also closes the map, so the two never show together after this action.
 */
private fun carHomeOpenMusic(musicState: h0_2<Boolean>, mapState: h0_2<Boolean>): Unit {
    setMusicExpanded(musicState, true)
    setMapOpen(mapState, false)
    return Unit
}

/**
 * Passing true only opens the map and leaves music and apps as they are; passing false closes all
 * three layers.
 */
private fun carHomeChooseMode(expanded: Boolean, mapState: h0_2<Boolean>, musicState: h0_2<Boolean>, appsState: h0_2<Boolean>): Unit {
    if (expanded) {
        setMapOpen(mapState, true)
    } else {
        setMapOpen(mapState, false)
        setMusicExpanded(musicState, false)
        setAppsOpen(appsState, false)
    }
    return Unit
}

private fun carHomeHideMusic(state: h0_2<Boolean>): Unit {
    setMusicExpanded(state, false)
    return Unit
}

private fun carHomeHideApps(state: h0_2<Boolean>): Unit {
    setAppsOpen(state, false)
    return Unit
}

private fun carHomeShowMusic(state: h0_2<Boolean>): Unit {
    setMusicExpanded(state, true)
    return Unit
}

private fun carHomeShowApps(state: h0_2<Boolean>): Unit {
    setAppsOpen(state, true)
    return Unit
}

private fun carHomeHideMap(state: h0_2<Boolean>): Unit {
    setMapOpen(state, false)
    return Unit
}

private fun carHomeContentLambda(rect: DisplayRect, secondRect: DisplayRect, changed: Int, composer: I.n_2, force: Int): Unit {
    CarHomeContent(rect, secondRect, composer, I.d_2.a0(changed or 1))
    return Unit
}

/**
 * When `changed` is 0 and `composerImpl.F()` holds, only `U()` runs and the content lambda is not
 * invoked.
 */
fun CarHomeScreen(composer: I.n_2, changed: Int) {
    val composerImpl = composer as I.s_2
    composerImpl.c0(-1798010599)
    if (changed == 0 && composerImpl.F()) {
        composerImpl.U()
    } else {
        r.c_2.a(c_2.c, null, false, `ComposableSingletons$CarHomeScreenKt`.INSTANCE.`getLambda_1$app_release`(), composerImpl, 3078)
    }
    val scope = composerImpl.v()
    if (scope != null) {
        // The stored lambda re-enters this function with bit 0 of `changed` set, so the `changed
        // == 0` test fails and the content is built again.
        scope.d = { nextComposer, force -> carHomeScreenLambda(changed, nextComposer, force) }
    }
}

/**
 * Sets bit 0 of `changed` before passing it through `I.d_2.a0`, which keeps a re-run from taking
 * the skip branch.
 */
private fun carHomeScreenLambda(changed: Int, composer: I.n_2, force: Int): Unit {
    CarHomeScreen(composer, I.d_2.a0(changed or 1))
    return Unit
}

fun musicCardAction(): Unit {
    musicCardActionInner()
    return Unit
}

// Shows the bitmap when one is given, otherwise the icon tinted white on a colored rounded background.
private fun DockButton(icon: g0.f_2, contentDescription: String, background: Long, size: Int, bitmap: Bitmap?, onClick: S1.a_2, composer: I.n_2, changed: Int, defaults: Int): Unit {
    // `dirty` packs one slot per parameter: icon uses bits 1–2, `contentDescription` bits 4–5,
    // background bits 7–8, size bits 10–11, bitmap bits 13–14 and `onClick` bits 16–17. A set bit
    // in `defaults` forces that slot's value; otherwise an empty slot is filled with the higher or
    // lower code from the composer check.
    var dirty = changed
    var tileSize = size
    val composerImpl = composer as I.s_2
    composerImpl.c0(-1275533637)
    if ((defaults and 1) != 0) {
        dirty = changed or 6
    } else if ((changed and 6) == 0) {
        dirty = (if (composerImpl.g(icon)) 4 else 2) or changed
    }
    if ((defaults and 2) != 0) {
        dirty = dirty or 0x30
    } else if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composerImpl.g(contentDescription)) 32 else 16)
    }
    if ((defaults and 4) != 0) {
        dirty = dirty or 0x180
    } else if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composerImpl.f(background)) 256 else 128)
    }
    val sizeDefault = defaults and 8
    if (sizeDefault != 0) {
        dirty = dirty or 0xc00
    } else if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composerImpl.e(tileSize)) 2048 else 1024)
    }
    val bitmapDefault = defaults and 0x10
    var image = bitmap
    if (bitmapDefault != 0) {
        dirty = dirty or 0x6000
    } else if ((changed and 0x6000) == 0) {
        dirty = dirty or (if (composerImpl.i(bitmap)) 16384 else 8192)
    }
    if ((defaults and 0x20) != 0) {
        dirty = dirty or 0x30000
    } else if ((changed and 0x30000) == 0) {
        dirty = dirty or (if (composerImpl.i(onClick)) 131072 else 65536)
    }
    // 0x12493 keeps bit 0 plus the low bit of each slot, and 74898 is that mask without bit 0.
    // Skipping therefore needs every slot at its lower code and bit 0 clear; for example, a re-run
    // with `changed or 1` never matches.
    if ((0x12493 and dirty) == 74898 && composerImpl.F()) {
        composerImpl.U()
    } else {
        // Defaults are applied only on this branch: size falls back to 68 and bitmap to null,
        // while the image or icon box inside is always 56 and clipped to the same rounded shape.
        if (sizeDefault != 0) {
            tileSize = 68
        }
        if (bitmapDefault != 0) {
            image = null
        }
        val imageSize = 56f
        val shape = w.e_2.a(15)
        val baseModifier = U.n_2.b
        val clickableModifier = androidx.compose.foundation.a_2.f(7, onClick, c_2.k(baseModifier, tileSize.toFloat()), null, false)
        val alignment = U.b_2.l
        val measurePolicy = r.n_2.e(alignment, false)
        val compositeKey = composerImpl.P
        val locals = composerImpl.n()
        val materialized = U.a_2.d(composerImpl, clickableModifier)
        val nodeFactory = s0.j_2.b
        val hasUiApplier = composerImpl.a is I.e_2
        if (!hasUiApplier) {
            I.d_2.K()
        }
        composerImpl.e0()
        if (composerImpl.O) {
            composerImpl.m(nodeFactory)
        } else {
            composerImpl.n0()
        }
        val setMeasurePolicy = s0.j_2.f
        I.d_2.X(composerImpl, setMeasurePolicy, measurePolicy)
        val setLocals = s0.j_2.e
        I.d_2.X(composerImpl, setLocals, locals)
        val setCompositeKey = s0.j_2.g
        // The composite key is rewritten when `O` is set or the key now read differs from the one
        // read before the node began.
        if (composerImpl.O || composerImpl.P() != compositeKey) {
            A.k_2.q(compositeKey, composerImpl, compositeKey, setCompositeKey)
        }
        val setModifier = s0.j_2.d
        I.d_2.X(composerImpl, setModifier, materialized)
        val shownImage = image
        if (shownImage != null) {
            composerImpl.a0(1150636099)
            // `dirty and 0x70` forwards the `contentDescription` slot, so the image call sees the
            // same change state for that text.
            M0.f_2.e(b0.f_2(shownImage), contentDescription, M0.f_2.q(c_2.k(baseModifier, imageSize), shape), q0.k_2.a, composerImpl, (dirty and 0x70) or 0x6000, 232)
            composerImpl.r(false)
        } else {
            composerImpl.a0(1150821727)
            // The icon gets its own nested box with the background color, so the color fills the
            // clipped 56-unit square behind the 30-unit icon.
            val backgroundModifier = androidx.compose.foundation.a_2.b(M0.f_2.q(c_2.k(baseModifier, imageSize), shape), background, b0.J_2.a)
            val innerPolicy = r.n_2.e(alignment, false)
            val innerKey = composerImpl.P
            val innerLocals = composerImpl.n()
            val innerModifier = U.a_2.d(composerImpl, backgroundModifier)
            if (!hasUiApplier) {
                I.d_2.K()
            }
            composerImpl.e0()
            if (composerImpl.O) {
                composerImpl.m(nodeFactory)
            } else {
                composerImpl.n0()
            }
            I.d_2.X(composerImpl, setMeasurePolicy, innerPolicy)
            I.d_2.X(composerImpl, setLocals, innerLocals)
            if (composerImpl.O || composerImpl.P() != innerKey) {
                A.k_2.q(innerKey, composerImpl, innerKey, setCompositeKey)
            }
            I.d_2.X(composerImpl, setModifier, innerModifier)
            val tint = White
            // Forwards the icon slot (0xe) and the description slot (0x70) from `dirty`, with
            // fixed bits 0xd80 added.
            e0_2.a(icon, contentDescription, c_2.k(baseModifier, 30f), tint, composerImpl, (dirty and 0xe) or 0xd80 or (dirty and 0x70), 0)
            // Closes the inner box node, then the group opened with key 1150821727; the outer node
            // is closed after the branch.
            composerImpl.r(true)
            composerImpl.r(false)
        }
        composerImpl.r(true)
    }
    val scope = composerImpl.v()
    if (scope != null) {
        // Captures the values after defaults were applied; because the original `defaults` is
        // passed back too, the default bits override them again on re-run.
        val finalSize = tileSize
        val finalImage = image
        scope.d = { nextComposer, force ->
            dockButtonRecompose(icon, contentDescription, background, finalSize, finalImage, onClick, changed, defaults, nextComposer, force)
        }
    }
}

/**
 * Same re-entry pattern as `carHomeScreenLambda`: bit 0 of `changed` is set, with `defaults`
 * passed unchanged.
 */
private fun dockButtonLambda(icon: g0.f_2, contentDescription: String, background: Long, size: Int, bitmap: Bitmap?, onClick: S1.a_2, changed: Int, defaults: Int, composer: I.n_2, force: Int): Unit {
    DockButton(icon, contentDescription, background, size, bitmap, onClick, composer, I.d_2.a0(changed or 1), defaults)
    return Unit
}

fun appsPageCallback(): Unit {
    appsPageCallbackInner()
    return
}

fun appsPageAction(): Unit {
    appsPageActionInner()
    return
}

/**
 * Despite its name, only ever sets the given holder to false through `carHomeHideMusic`.
 */
fun clearFlag(state: h0_2<Boolean>): Unit {
    carHomeHideMusic(state)
    return
}

fun onMusicEntryClick(callback: S1.a_2, context: android.content.Context, entry: MusicApps.Entry): Unit {
    onMusicEntryClickInner(callback, context, entry)
    return
}

fun onMusicPanelTouch(view: View, event: MotionEvent): Boolean {
    return onMusicPanelTouchInner(view, event)
}

fun musicAppPanel(modifier: U.q_2, callback: S1.a_2, changed: Int, composer: I.n_2, force: Int): Unit {
    musicAppPanelInner(modifier, callback, changed, composer, force)
    return Unit
}

fun networkIndicator(level: Int, connected: Boolean, name: String, changed: Int, composer: I.n_2, changed2: Int): Unit {
    networkIndicatorInner(level, connected, name, changed, composer, changed2)
    return Unit
}

/**
 * Sets the given holder to true through `carHomeShowMusic`.
 */
fun setFlagTrue(state: h0_2<Boolean>): Unit {
    carHomeShowMusic(state)
    return
}

/**
 * Forwards every argument to `appTileLambda` unchanged, including `changed`, with no bit added
 * here.
 */
fun appTileRecompose(label: String, color: Long, icon: g0.f_2, secondIcon: g0.f_2, bitmap: Bitmap?, secondLabel: String, thirdLabel: String, callback: S1.a_2, changed: Int, defaults: Int, composer: I.n_2, force: Int): Unit {
    appTileLambda(label, color, icon, secondIcon, bitmap, secondLabel, thirdLabel, callback, changed, defaults, composer, force)
    return Unit
}
