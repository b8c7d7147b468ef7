/*
 * Waits for one Shizuku permission reply, unregisters itself, then reports whether permission was
 * granted.
 */
package shizuku.shell

import android.content.pm.PackageManager
import rikka.shizuku.Shizuku

/** 一次 Shizuku 授权请求的结果：回调是否授予，然后不再监听。 */
internal class PermissionResultListener(
    private val callback: (Boolean) -> Unit,
) : Shizuku.OnRequestPermissionResultListener {
    override fun onRequestPermissionResult(requestCode: Int, grantResult: Int) {
        // Replies to other request codes are ignored and keep the listener registered.
        if (requestCode != 201) return
        Shizuku.removeRequestPermissionResultListener(this)
        callback(grantResult == PackageManager.PERMISSION_GRANTED)
    }
}
