/*
 * Renders the car UI's scrollable about panel. It reads the app label and launcher icon from the
 * package manager and turns the icon into a 128-pixel bitmap. It then shows a header with a back
 * control, a centred card of label/value rows and a footer note. If the icon conversion returns
 * null, the card starts directly at the app name.
 */
package io.github.alletro.carui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.alletro.R

@Composable
fun CarAboutPage(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    val packageManager = context.packageManager
    val applicationInfo = context.applicationInfo
    // remember has no keys, so the label lookup and the icon conversion run once per entry into
    // the composition and are not repeated on every recomposition.
    val appName = remember { packageManager.getApplicationLabel(applicationInfo).toString() }
    val iconBitmap = remember { drawableToBitmap(applicationInfo.loadIcon(packageManager), 128) }
    // clip and background come before verticalScroll, so the rounded panel stays fixed while its
    // contents scroll. padding comes after, so the 26dp inset applies inside the scrolled content.
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(CarPanel).verticalScroll(rememberScrollState()).padding(26.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back control is a 40dp IconButton holding text instead of an icon. Tapping it
            // only invokes onBack, so the caller decides what leaving this page means.
            IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) {
                Text("返回", color = CarInk)
            }
            Spacer(Modifier.width(8.dp))
            Text("关于应用", color = CarInk, fontSize = 27.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(18.dp))
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CarCard).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon and its spacer are skipped together, so a failed conversion leaves no empty
            // gap above the name.
            if (iconBitmap != null) {
                Image(
                    bitmap = iconBitmap.asImageBitmap(),
                    contentDescription = "应用图标",
                    modifier = Modifier.size(96.dp).clip(RoundedCornerShape(22.dp)),
                )
                Spacer(Modifier.height(14.dp))
            }
            Text(appName, color = CarInk, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text("车机自绘界面 · CarPlay / AirPlay", color = CarMuted, fontSize = 13.sp)
            Spacer(Modifier.height(18.dp))
            // The version rows are fixed literals, while author and project come from string
            // resources and the package name from the running context.
            AboutRow("版本", "0.1.0.591")
            AboutRow("版本号", "10687")
            AboutRow("作者", context.getString(R.string.author))
            AboutRow("项目", context.getString(R.string.project))
            AboutRow("包名", context.packageName)
        }
        Spacer(Modifier.height(10.dp))
        Text("本应用仅用于个人研究，与 BMW / Apple / 高德无隶属关系。", color = CarMuted, fontSize = 12.sp)
    }
}

@Composable
private fun AboutRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(76.dp), color = CarMuted, fontSize = 14.sp)
        Text(value, modifier = Modifier.weight(1f), color = CarInk, fontSize = 14.sp)
    }
}

/**
 * Returns a size-by-size bitmap. A BitmapDrawable with a backing bitmap is rescaled with
 * filtering, and any other drawable is painted onto a new ARGB_8888 canvas. Any Throwable yields
 * null, which the page treats as "no icon".
 */
private fun drawableToBitmap(drawable: Drawable, size: Int): Bitmap? = try {
    if (drawable is BitmapDrawable && drawable.bitmap != null) {
        Bitmap.createScaledBitmap(drawable.bitmap, size, size, true)
    } else {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // draw paints into the drawable's bounds, so they are first set to the full target square.
        // This also changes the bounds of the drawable that was passed in.
        drawable.setBounds(0, 0, size, size)
        drawable.draw(canvas)
        bitmap
    }
} catch (e: Throwable) {
    null
}
