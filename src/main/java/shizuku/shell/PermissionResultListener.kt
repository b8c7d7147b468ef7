package shizuku.shell

import android.content.pm.PackageManager
import rikka.shizuku.Shizuku

/** 一次授权请求的结果监听：收到结果后移除自己，并把是否已授权交给回调。 */
class PermissionResultListener(
    private val callback: (Boolean) -> Unit,
) : Shizuku.OnRequestPermissionResultListener {
    override fun onRequestPermissionResult(requestCode: Int, grantResult: Int) {
        Shizuku.removeRequestPermissionResultListener(this)
        callback(grantResult == PackageManager.PERMISSION_GRANTED)
    }
}
