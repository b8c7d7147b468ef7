/*
 * Composable content for a segmented row: one SegmentButton per entry in CarUiSettings.ModeInfo,
 * each marked selected when its mode equals selectedIndex. Every button's click callback passes
 * its own mode to onSelect. The callback is kept in the composer's remembered slot and rebuilt
 * only when onSelect or the mode changes.
 */
package app.car.ui

import CarUiSettings
import actions.ActionCallbackImpl
import callbacks.ActionCallback
import callbacks.ContentLambda
import callbacks.LogSink
import lambdas.LambdaCache
import material.SegmentButton
import material.SegmentDefaults
import material.SegmentRowScope
import runtime.Slots
import runtime.UiComposer
import runtime.UiComposerImpl

class ModeSegmentContent(
    @JvmField val selectedIndex: Int,
    @JvmField val onSelect: LogSink,
) : ContentLambda {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val rowScope = p1 as SegmentRowScope
        val `$composer` = p2 as UiComposer
        val `$changed` = (p3 as Number).toInt()
        // If the caller left rowScope's bits unset, the composer decides: 4 marks rowScope as
        // changed, 2 as unchanged.
        val dirty = if ((`$changed` and 6) == 0) {
            `$changed` or if ((`$composer` as UiComposerImpl).changed(rowScope)) 4 else 2
        } else {
            `$changed`
        }
        // Masking with 0x13 gives 18 only when rowScope is unchanged; then the row is skipped if
        // the composer allows it.
        if ((dirty and 0x13) == 18 && (`$composer` as UiComposerImpl).canSkip()) {
            (`$composer` as UiComposerImpl).skipToGroupEnd()
        } else {
            CarUiSettings.ModeInfo.forEachIndexed { index, item ->
                val mode = (item as Number).toInt()
                val selected = selectedIndex == mode
                val composer = `$composer` as UiComposerImpl
                composer.startReplaceGroup(1294075838)
                val onSelect = this.onSelect
                val argsChanged = composer.changed(onSelect) or composer.changedInt(mode)
                var onClick = composer.rememberedValue()
                // The callback is rebuilt only when onSelect or mode changed or nothing is
                // remembered yet, so each button keeps a stable instance across recompositions.
                if (argsChanged || onClick === Slots.empty) {
                    onClick = ActionCallbackImpl(onSelect, mode, 1)
                    composer.updateRememberedValue(onClick)
                }
                composer.endGroup(false)
                // The shape is derived from the button's index and the total number of modes, and
                // the icon lambda is cached under a fixed key with the mode captured.
                SegmentButton.show(
                    rowScope,
                    selected,
                    onClick as ActionCallback,
                    SegmentDefaults.itemShape(index, composer, CarUiSettings.ModeInfo.size),
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    LambdaCache.rememberLambda(2060714440, ModeSegmentIcon(mode), composer),
                    composer,
                    dirty and 0xe,
                    6,
                    504
                )
            }
        }
        return Unit
    }
}
