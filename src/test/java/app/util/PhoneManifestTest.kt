/*
 * Checks the built manifest against what the app needs. Every permission that PermissionHelper
 * returns for any PermissionEntry group must be requested. Every MapProvider package, plus two
 * fixed packages, must appear as a package element's name. Each failed assert names the missing
 * item.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import app.permission.PermissionEntry
import io.github.alletro.carui.MapProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser

/** The manifest the build compiles (target/resources.ap_) against what the phone UI asks the system for. */
@RunWith(RobolectricTestRunner::class)
class PhoneManifestTest {
    @Test
    fun manifestDeclaresTheGuidesPermissionsAndQueriesTheNamedApps() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A runtime permission the manifest lacks is refused without a dialog.
        val declared = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toSet()
        PermissionEntry.entries.flatMap { PermissionHelper.getPermissionsForGroup(it).asList() }
            .forEach { assertTrue(it, it in declared) }
        val parser = context.assets.openXmlResourceParser("AndroidManifest.xml")
        val queried = buildSet {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Every <package> start tag counts, wherever it sits in the manifest, and its name
                // is read from the Android namespace.
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "package") {
                    add(parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name"))
                }
            }
        }
        (MapProvider.entries.map { it.packageName } + listOf("com.miui.carlink", "moe.shizuku.privileged.api"))
            .forEach { assertTrue(it, it in queried) }
    }
}
