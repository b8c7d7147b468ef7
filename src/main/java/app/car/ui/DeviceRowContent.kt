/*
 * Composable content for one head-unit profile row, chosen by kind. Kind 0 emits a column with the
 * profile name, a tagged summary line and the description, and tints the name with the accent
 * colour when the item's id matches the shared selection. Any other kind emits only a
 * selected-mark icon, and only for the selected row. Both read selection.value during composition,
 * so a change of selection redraws the colour and the mark. Each returns early through
 * skipToGroupEnd when the changed flags show no new input and the composer permits skipping.
 */
package app.car.ui

import androidx.compose.foundation.layout.c_2
import app.headunit2.HeadUnitProfile
import app.headunit2.HeadUnitProfiles
import app.logging.StatusComposables
import callbacks.BinaryLambda
import helpers.ComposeHelpers
import layout.ColumnPolicies
import layout.SpacedArrangement
import material.IconBlock
import material.TextBlock
import material.TypeScale
import material.TypeScaleLocal
import node.NodeSetters
import runtime.MutableValue
import runtime.NodeApplier
import runtime.NodeOps
import runtime.UiComposer
import runtime.UiComposerImpl
import theme.AppColors
import ui.Alignments
import ui.EmptyModifier
import ui.Modifiers

class DeviceRowContent(
    @JvmField val item: HeadUnitProfile,
    @JvmField val selection: MutableValue<String>,
    @JvmField val kind: Int,
) : BinaryLambda {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                val `$composer` = p1 as UiComposer
                // The low two bits of the changed flags equal 2 when no input changed; only then
                // is the composer asked whether the whole group may be skipped.
                if (((p2 as Number).toInt() and 3) == 2) {
                    val skipComposer = `$composer` as UiComposerImpl
                    if (skipComposer.canSkip()) {
                        skipComposer.skipToGroupEnd()
                        return Unit
                    }
                }
                // start-aligned column with 4dp spacing
                val measurePolicy = ColumnPolicies.create(SpacedArrangement(4f), Alignments.start, `$composer`, 6)
                val composer = `$composer` as UiComposerImpl
                val keyHash = composer.compoundKeyHash
                val locals = composer.currentLocals()
                val modifier = Modifiers.materialize(`$composer`, EmptyModifier.instance)
                val factory = NodeSetters.factory
                // Emitting a node requires a NodeApplier; any other applier is reported through
                // NodeOps.invalidApplier before the node is started.
                if (composer.applier !is NodeApplier) {
                    NodeOps.invalidApplier()
                }
                composer.startNode()
                // On first composition a new column node is created from the factory; on
                // recomposition the node already at this position is reused.
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                NodeOps.update(`$composer`, NodeSetters.setMeasurePolicy, measurePolicy)
                NodeOps.update(`$composer`, NodeSetters.setLocals, locals)
                val setKeyHash = NodeSetters.setKeyHash
                // The key hash is written only when inserting or when the remembered value differs
                // from the current compound key hash, so unchanged rows skip the update.
                if (composer.inserting || composer.rememberedValue() != keyHash) {
                    ComposeHelpers.updateKeyHash(keyHash, composer, keyHash, setKeyHash)
                }
                NodeOps.update(`$composer`, NodeSetters.setModifier, modifier)
                val name = item.name
                val titleStyle = (composer.consume(TypeScaleLocal.current) as TypeScale).titleStyle
                val selectedId = selection.value
                val id = item.id
                val titleColor: Long
                // The two colour branches use replace groups with distinct keys so their slots
                // never mix; both are closed by the shared endGroup below.
                if (id == selectedId) {
                    composer.startReplaceGroup(1095903272)
                    titleColor = AppColors.accent(`$composer`)
                } else {
                    composer.startReplaceGroup(1095903847)
                    titleColor = AppColors.primaryText(`$composer`)
                }
                composer.endGroup(false)
                TextBlock.show(
                    name, null, titleColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    titleStyle, `$composer`, 0, 0, 65530
                )
                // The summary line is the item's summary followed by tags, e.g. a remote,
                // unverified profile yields "<summary> · 远程 · 未实测", while a local verified one
                // shows the summary alone.
                val summary = buildString {
                    append(item.summary)
                    if (HeadUnitProfiles.isRemote(id)) {
                        append(" · 远程")
                    }
                    if (!item.verified) {
                        append(" · 未实测")
                    }
                }
                val summaryStyle = (composer.consume(TypeScaleLocal.current) as TypeScale).captionStyle
                TextBlock.show(
                    summary, null, AppColors.secondaryText(`$composer`), 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, summaryStyle, `$composer`, 0, 0, 65530
                )
                val descriptionStyle = (composer.consume(TypeScaleLocal.current) as TypeScale).captionStyle
                val descriptionColor = AppColors.secondaryText(`$composer`)
                TextBlock.show(
                    item.description, null, descriptionColor, 0L, null, null, null, 0L, null, null, 0L, 2, false, 2,
                    0, null, descriptionStyle, `$composer`, 0, 3120, 55290
                )
                // endGroup(true) closes the node group opened by startNode, ending the column
                // after its three texts.
                composer.endGroup(true)
                return Unit
            }
            else -> {
                val `$composer` = p1 as UiComposer
                if (((p2 as Number).toInt() and 3) == 2) {
                    val skipComposer = `$composer` as UiComposerImpl
                    if (skipComposer.canSkip()) {
                        skipComposer.skipToGroupEnd()
                        return Unit
                    }
                }
                val id = item.id
                // Unselected rows emit nothing, so the trailing slot stays empty for them.
                if (id == selection.value) {
                    val icon = StatusComposables.selectedMark()
                    val tint = AppColors.accent(`$composer`)
                    IconBlock.show(icon, "已选择", c_2.k(EmptyModifier.instance, 20f), tint, `$composer`, 432, 0)
                }
                return Unit
            }
        }
    }
}
