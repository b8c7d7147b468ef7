package app.connection.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.AppColors

/** 一行「名称 … 值」：名称在左，值靠右。 */
@Composable
fun drawLabeledValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, Modifier.weight(1f), color = AppColors.textSecondary(), style = MaterialTheme.typography.bodySmall)
        Text(value, color = AppColors.textPrimary(), style = MaterialTheme.typography.bodySmall)
    }
}
