/*
 * Draws one of four panel bodies into a column, chosen by the integer variant. The three untyped
 * slots first, second and third are cast in each branch to the types that branch needs. Variant 0
 * expects a SessionSnapshot, a callback and a nullable String, and variant 1 expects a
 * StartupReadiness, a Context and a MutableState<Boolean>. The secondary constructors build
 * variants 2 and 3 with their arguments reordered into the slots. A slot of the wrong type fails
 * with ClassCastException only when invoke runs, not at construction, and any variant other than
 * 0, 1 or 2 draws the confirmation body.
 */
package app.bluetooth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.actions.StateActionLambda
import app.alletro.text.AppColors
import app.logging.StatusComposables
import app.session.SessionSnapshot
import app.ui.setup.ToggleSettingRow
import io.github.alletro.session.StartupReadiness

/**
 * Content of several glass panels; [variant] selects which panel body is drawn.
 */
@Suppress("UNCHECKED_CAST")
class PairingPanelLambda(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val variant: Int
) : @Composable ColumnScope.() -> Unit {

    /**
     * Builds variant 3: onConfirm goes into first, onCancel into second and label into third,
     * matching the casts in the else branch, so reordering these arguments would put the confirm
     * action on the cancel pill.
     */
    constructor(label: String?, onCancel: () -> Unit, onConfirm: () -> Unit) :
        this(onConfirm, onCancel, label, 3)

    /**
     * Builds variant 2: fallbackId goes into first, editorState into second and savedAddress into
     * third, as the casts in branch 2 expect.
     */
    constructor(savedAddress: String?, fallbackId: String?, editorState: MutableState<Boolean>) :
        this(fallbackId, editorState, savedAddress, 2)

    /**
     * Only the composables of the selected branch are emitted on each composition, and the scope
     * argument itself is never read.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        when (variant) {
            0 -> {
                // Two status cards share a row, then a full-width footer card sits 10 dp below
                // them.
                val snapshot = first as SessionSnapshot
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // With weight 1 and fill true, each card takes exactly half the width left
                    // after the 8 dp gap, so a 400 dp row gives each card 196 dp.
                    StatusComposables.PrimaryCard(snapshot.primaryStatus, Modifier.weight(1f, true))
                    StatusComposables.SecondaryCard(
                        snapshot.secondaryStatus,
                        snapshot.secondaryLabel,
                        Modifier.weight(1f, true)
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                // The second slot becomes the footer's callback and the third a nullable string,
                // both passed straight through after the cast.
                StatusComposables.FooterCard(
                    snapshot.footerStatus,
                    second as () -> Unit,
                    third as String?,
                    Modifier.fillMaxWidth()
                )
            }

            1 -> {
                val readiness = first as StartupReadiness
                // When not ready, the subtitle is a fixed prefix followed by every missing item,
                // with one separator between each pair, so three missing items produce two
                // separators.
                val subtitle = if (readiness.isReady()) {
                    "\u542f\u52a8\u6761\u4ef6\u5df2\u6ee1\u8db3\uff0c\u53ef\u5f00\u542f\u5f85\u673a\u76d1\u542c\u4e0e\u81ea\u52a8\u91cd\u8fde"
                } else {
                    "\u8bf7\u5148\u5b8c\u6210\uff1a" + readiness.missingItems().joinToString("\uff1b")
                }
                val autoConnect = third as MutableState<Boolean>
                // Reading autoConnect.value during composition subscribes this panel, so flipping
                // the state recomposes the row with the new checked and enabled values.
                val checked = autoConnect.value
                // The switch stays usable to turn it off even when the conditions are not met.
                val enabled = readiness.isReady() || autoConnect.value
                val context = second as Context
                // Keyed on context and autoConnect, so the same AutoConnectToggleLambda is reused
                // across recompositions and rebuilt only when either key changes; the constant 2
                // is passed through as that lambda's variant.
                val onCheckedChange = remember(context, autoConnect) {
                    AutoConnectToggleLambda(context, 2, autoConnect)
                }
                ToggleSettingRow("\u4e0a\u8f66\u81ea\u52a8\u8fde\u63a5", subtitle, checked, onCheckedChange, enabled)
            }

            2 -> {
                // The branch for a saved address shows the address or a fixed placeholder, a hint
                // line, an edit pill and a note below the row.
                val savedAddress = third as String?
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // A non-null address is shown in the accent colour, while null shows fixed
                        // placeholder text in the primary colour, always limited to one ellipsized
                        // line.
                        Text(
                            text = savedAddress ?: "\u81ea\u52a8",
                            color = if (savedAddress != null) AppColors.accent() else AppColors.textPrimary(),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                        )
                        // With no saved address, the fallback id from first is appended after
                        // fixed text, and a null id is rendered by string concatenation as the
                        // text null.
                        Text(
                            text = if (savedAddress != null) {
                                "\u5df2\u4fdd\u5b58\uff0c\u4e0b\u6b21\u8fde\u63a5\u7ee7\u7eed\u4f7f\u7528\u6b64\u5730\u5740"
                            } else {
                                "\u81ea\u52a8\u83b7\u53d6\u5730\u5740\uff1b\u5907\u7528\u6807\u8bc6\u4e3a " + (first as String?)
                            },
                            color = AppColors.textSecondary(),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // remember has no keys, so the StateActionLambda built on the first
                    // composition keeps the first editorState even if a later instance passes a
                    // different one; 9 is passed through as that lambda's variant.
                    val onEdit = remember { StateActionLambda(second as MutableState<Boolean>, 9) }
                    // Tapping the pill runs onEdit, and the border uses the accent colour at 60
                    // percent alpha.
                    CarComponents.HapticPill(
                        "\u586b\u5199",
                        onEdit,
                        Modifier.height(44.dp),
                        selected = false,
                        contentColor = AppColors.accent(),
                        borderColor = AppColors.accent().copy(alpha = 0.6f)
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // A fixed explanatory note in a dimmed secondary colour at 75 percent alpha, cut
                // to at most three lines.
                Text(
                    text = "Shizuku \u8bfb\u5230\u771f\u5b9e\u5730\u5740\u540e\u81ea\u52a8\u4fdd\u5b58\u3002\u4f7f\u7528\u5907\u7528\u6807\u8bc6\u65f6\uff0c\u9996\u6b21\u6210\u529f\u5199\u51fa\u89c6\u9891\u5e27\u540e\u4fdd\u5b58\u3002\u53ef\u624b\u52a8\u4fee\u6539\u6216\u6e05\u9664\uff0c\u6539\u52a8\u5728\u4e0b\u6b21\u8fde\u63a5\u751f\u6548\u3002",
                    color = AppColors.textSecondary().copy(alpha = 0.75f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            else -> {
                // A null vehicle name means all pairings are cleared.
                val vehicleName = third as String?
                Text(
                    text = if (vehicleName == null) {
                        "\u6e05\u9664\u5168\u90e8\u914d\u5bf9\u8eab\u4efd"
                    } else {
                        "\u6e05\u9664\u8be5\u8f66\u673a\u914d\u5bf9"
                    },
                    color = AppColors.textPrimary(),
                    style = MaterialTheme.typography.titleLarge
                )
                // The body uses the same null test as the title, and the single-vehicle form
                // inserts vehicleName right after a fixed prefix.
                Text(
                    text = if (vehicleName == null) {
                        "\u5c06\u6e05\u9664\u6240\u6709\u8f66\u673a\u7684\u672c\u5730\u914d\u5bf9\u8eab\u4efd\u3001\u8eab\u4efd\u5907\u4efd\u3001\u5df2\u914d\u5bf9\u6807\u8bb0\u3001Wi-Fi \u5173\u8054\u3001\u589e\u5f3a\u53d1\u73b0\u6388\u6743\u4e0e MFi \u8bb0\u5fc6\u3002\n\n\u76ee\u6807\u8f66\u673a\u8bbe\u4e3a\u672a\u6307\u5b9a\u3002\u5206\u8fa8\u7387\u3001\u8f66\u673a\u578b\u53f7\u7b49\u8bbe\u7f6e\u4e0e\u7cfb\u7edf\u84dd\u7259\u914d\u5bf9\u4fdd\u7559\u3002\n\n\u4e0b\u6b21\u8fde\u63a5\u5c06\u91cd\u65b0\u751f\u6210\u8eab\u4efd\uff1b\u8bf7\u5728\u8f66\u673a\u7aef\u5220\u9664\u65e7\u624b\u673a\u8bb0\u5f55\u540e\u91cd\u65b0\u914d\u5bf9\u3002"
                    } else {
                        "\u4ec5\u6e05\u9664\u8f66\u673a\uff1a" + vehicleName +
                            "\n\n\u00b7 \u6e05\u9664\u8be5\u8f66\u673a\u7684\u672c\u5730\u914d\u5bf9\u8eab\u4efd\u4e0e\u5df2\u914d\u5bf9\u6807\u8bb0\n\u00b7 \u6e05\u9664\u8be5\u8f66\u673a\u7684 Wi-Fi \u5173\u8054\u548c\u589e\u5f3a\u53d1\u73b0\u6388\u6743\n\u00b7 \u82e5\u5f53\u524d\u6307\u5b9a\u7684\u662f\u8be5\u8f66\u673a\uff0c\u5219\u6539\u4e3a\u672a\u6307\u5b9a\n\n\u5176\u5b83\u8f66\u673a\u7684\u914d\u5bf9\u4e0e\u8bbe\u7f6e\u4fdd\u7559\uff0c\u672c\u673a\u7cfb\u7edf\u84dd\u7259\u914d\u5bf9\u4e0d\u5220\u9664\u3002\n\n\u4e0b\u6b21\u8fde\u63a5\u4f1a\u4e3a\u8be5\u8f66\u673a\u751f\u6210\u72ec\u7acb\u8eab\u4efd\u3002\u8bf7\u5728\u8be5\u8f66\u673a\u7aef\u5220\u9664\u65e7\u624b\u673a\u8bb0\u5f55\u540e\u91cd\u65b0\u914d\u5bf9\u3002"
                    },
                    modifier = Modifier.padding(top = 6.dp),
                    color = AppColors.textSecondary(),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(20.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted spacer absorbs all free width, pushing both pills to the right
                    // edge with 12 dp between them.
                    Spacer(modifier = Modifier.weight(1f))
                    // The cancel pill runs the callback in second and is drawn unselected in
                    // neutral colours.
                    CarComponents.HapticPill(
                        "\u53d6\u6d88",
                        second as () -> Unit,
                        Modifier.height(44.dp),
                        selected = false,
                        contentColor = AppColors.textSecondary(),
                        borderColor = AppColors.outline()
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    // The confirm pill runs the callback in first and is drawn selected, with a
                    // danger border and content colour taken from the current LocalColorTokens
                    // value.
                    CarComponents.HapticPill(
                        if (vehicleName == null) "\u6e05\u9664\u5168\u90e8" else "\u6e05\u9664\u8be5\u8f66\u673a",
                        first as () -> Unit,
                        Modifier.height(44.dp),
                        selected = true,
                        contentColor = AppColors.LocalColorTokens.current.onDanger,
                        borderColor = AppColors.danger()
                    )
                }
            }
        }
    }
}
