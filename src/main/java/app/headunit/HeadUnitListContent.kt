/*
 * Renders one of three pieces of composable content, chosen by kind. Kind 0 wraps a title lambda
 * in a surface painted with the theme background. Kind 1 emits a column holding a headline, which
 * shows whether the list is updating, and a status caption. Any other kind passes a typography and
 * a child lambda to panel content. The fields model and state are untyped and cast per kind, so
 * they must match it: ModelHolder and MutableStateHolder for 0, two ObservedState values for 1,
 * and PanelContent plus a composable lambda otherwise. Each branch may skip to its group end
 * before emitting anything.
 */
package app.headunit

import app.car.ui.formatRelativeTime
import app.common.CommonHelpers
import app.lambda.ComposableLambdas
import app.layout.Arrangements
import app.layout.ColumnLayout
import app.material.ComposeHelper
import app.headunit.PanelContent
import app.material.Surfaces
import app.material.Texts
import app.material.Typography
import app.material.TypographyLocals
import app.model.ModelHolder
import app.node.UiNodeSetters
import app.prefs.SettingsStore
import app.headunit2.HeadUnitCatalog
import app.headunit2.HeadUnitProfiles
import app.runtime.Composer
import app.runtime.ComposerImpl
import app.runtime.ComposerOps
import app.runtime.MutableStateHolder
import app.runtime.NodeApplier
import app.runtime.ObservedState
import app.theme.AppColors
import app.theme.ColorScheme
import app.theme.DefaultTextStyle
import app.ui.Modifier
import app.ui.ModifierFactory
import app.ui.VerticalAlignments

/**
 * Serves as a composable lambda of type (Composer, Int) -> Unit; a mismatched constructor argument
 * fails with ClassCastException only when invoke runs.
 */
class HeadUnitListContent(
    @JvmField val model: Any?,
    @JvmField val kind: Int,
    @JvmField val state: Any?
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                // Skipping is considered only when the low two bits of changed are exactly 2, for
                // example changed = 6 gives 6 and 3 = 2. Any other value forces the body to run,
                // and after skipToGroupEnd the return is required so nothing is emitted.
                if (changed and 3 == 2) {
                    val composerImpl = composer as ComposerImpl
                    if (composerImpl.shouldSkip()) {
                        composerImpl.skipToGroupEnd()
                        return
                    }
                }

                // The background comes from the color scheme composition local, so it follows
                // whatever scheme an enclosing provider supplies.
                val background =
                    ((composer as ComposerImpl).consume(AppColors.localColorScheme) as ColorScheme).background
                Surfaces.surface(
                    null,
                    background,
                    0L,
                    0,
                    null,
                    ComposableLambdas.rememberLambda(
                        -1865446141,
                        TitleContent(
                            model as ModelHolder,
                            0,
                            state as MutableStateHolder
                        ),
                        composer
                    ),
                    composer,
                    199680
                )
            }

            1 -> {
                if (changed and 3 == 2) {
                    val composerImpl = composer as ComposerImpl
                    if (composerImpl.shouldSkip()) {
                        composerImpl.skipToGroupEnd()
                        return
                    }
                }

                // Assigned only on the path where the status state holds no message; it is not
                // read anywhere else.
                val lastCheckAt: Long

                val modifier = Modifier.Empty
                // The column stacks its children from the top, aligned at the start edge.
                val measurePolicy = ColumnLayout.measurePolicy(
                    Arrangements.top,
                    VerticalAlignments.start,
                    composer,
                    0
                )
                val composerImpl = composer as ComposerImpl
                val keyHash: Int = composerImpl.compoundKeyHash
                val localMap = composerImpl.currentLocalMap()
                val materialized = ModifierFactory.materialize(composer, modifier)
                val factory = UiNodeSetters.factory
                // Node emission needs a NodeApplier; with any other applier the body stops here
                // before a node is started.
                if (composerImpl.applier !is NodeApplier) {
                    ComposerOps.invalidApplier()
                    throw NullPointerException()
                } else {
                    // Emit the column node, then apply its measure policy, locals, key hash and modifier.
                    composerImpl.startReusableNode()
                    // On first composition a node is built from the factory; on recomposition the
                    // existing node is reused, and the setters below update it.
                    if (composerImpl.inserting)
                        composerImpl.createNode(factory)
                    else
                        composerImpl.useNode()
                    ComposerOps.applyUpdate(
                        composer,
                        UiNodeSetters.setMeasurePolicy,
                        measurePolicy
                    )
                    ComposerOps.applyUpdate(
                        composer,
                        UiNodeSetters.setLocalMap,
                        localMap
                    )
                    val setKeyHash = UiNodeSetters.setKeyHash
                    // The key hash is written only on insertion or when the remembered value
                    // differs from the current hash, so an unchanged hash causes no update.
                    if (composerImpl.inserting || composerImpl.rememberedValue() != keyHash) {
                        CommonHelpers.applyKeyHash(
                            keyHash,
                            composerImpl,
                            keyHash,
                            setKeyHash
                        )
                    }
                    ComposerOps.applyUpdate(
                        composer,
                        UiNodeSetters.setModifier,
                        materialized
                    )
                    val updatingState = model as ObservedState
                    // The headline text and its color below both read the same boolean from model,
                    // so they switch together when the update flag changes.
                    val str: String =
                        if (updatingState.value as Boolean) "\u6b63\u5728\u66f4\u65b0\u8f66\u578b\u5217\u8868\u2026" else "\u4ece GitHub \u66f4\u65b0\u8f66\u578b\u5217\u8868"
                    val typography: Typography = composerImpl.consume(TypographyLocals.localTypography) as Typography
                    val textStart: Long =
                        if (updatingState.value as Boolean) {
                            // Each color branch opens a replace group with its own key, and the
                            // end(false) that follows closes whichever group was opened; dropping
                            // either call would unbalance the group stack.
                            composerImpl.startReplaceGroup(-1812343542)
                            AppColors.mutedColor(composer)
                        } else {
                            composerImpl.startReplaceGroup(-1812342935)
                            AppColors.textColor(composer)
                        }
                    composerImpl.end(false)
                    Texts.text(
                        str,
                        null,
                        textStart,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        typography.title,
                        composer,
                        0,
                        0,
                        65530
                    )
                    val statusState = state as ObservedState
                    // A non-null message from state replaces the computed summary entirely.
                    val msg: String? = statusState.value as String?
                    val str2: String
                    if (msg == null) {
                        // Without a message, the summary is built from the stored time of the last
                        // remote fetch, which defaults to 0 when the key is absent.
                        lastCheckAt = SettingsStore.preferences().getLong("head_unit_remote_at", 0L)
                        // Profiles are loaded before remoteProfiles is read so that the count
                        // reflects stored data; this runs each time the branch composes with no
                        // message.
                        HeadUnitProfiles.load()
                        val count = HeadUnitProfiles.remoteProfiles.size
                        // A time of 0 or below means no fetch was recorded, so the built-in
                        // catalog size is shown instead; with 12 built-in entries, 12 appears in
                        // the text.
                        if (lastCheckAt <= 0) {
                            str2 = "\u5c1a\u672a\u66f4\u65b0\u8fc7\uff08\u4ec5\u5185\u7f6e " + HeadUnitCatalog.builtIn.size + " \u4e2a\uff09"
                        } else {
                            // Otherwise the text combines the cached remote profile count with the
                            // fetch time as formatted by formatRelativeTime.
                            str2 =
                                "\u5df2\u7f13\u5b58 " + count + " \u4e2a\u8fdc\u7a0b\u6863\u6848 \u00b7 " + formatRelativeTime(
                                    lastCheckAt
                                )
                        }
                    } else {
                        str2 = msg
                    }
                    val statusTypography: Typography =
                        composerImpl.consume(TypographyLocals.localTypography) as Typography
                    // The error color applies only when the message is non-null and contains one
                    // fixed substring; a computed summary therefore always uses the muted color.
                    val latest: String? = statusState.value as String?
                    val textStart2: Long =
                        if (latest != null && latest.contains("\u5931\u8d25", false)) {
                            composerImpl.startReplaceGroup(-347160855)
                            AppColors.errorColor(composer)
                        } else {
                            composerImpl.startReplaceGroup(-347063608)
                            AppColors.mutedColor(composer)
                        }
                    composerImpl.end(false)
                    Texts.text(
                        str2,
                        null,
                        textStart2,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        2,
                        false,
                        2,
                        0,
                        null,
                        statusTypography.caption,
                        composer,
                        0,
                        3120,
                        55290
                    )
                    // end(true) closes the node opened by startReusableNode and must come after
                    // both text children are emitted.
                    composerImpl.end(true)
                }
            }

            else -> {
                if (changed and 3 == 2) {
                    val composerImpl = composer as ComposerImpl
                    if (composerImpl.shouldSkip()) {
                        composerImpl.skipToGroupEnd()
                        return
                    }
                }

                // The default typography is used here rather than the theme typography read in the
                // other branches.
                val typography: Typography = DefaultTextStyle.typography
                @Suppress("UNCHECKED_CAST")
                ComposeHelper.provide(
                    model as PanelContent,
                    null,
                    typography,
                    state as Function2<Composer, Int, Unit>,
                    composer,
                    384
                )
            }
        }
    }
}
