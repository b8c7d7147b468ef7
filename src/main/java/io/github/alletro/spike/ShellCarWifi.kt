package io.github.alletro.spike

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

/** shell 进程里的 Wi-Fi 与网络管理器：取本进程的应用 Context，没有时取系统 Context。 */
internal object ShellCarWifi {
    fun managers(): Pair<WifiManager, ConnectivityManager> {
        val thread = Class.forName("android.app.ActivityThread")
        val context = thread.getMethod("currentApplication").invoke(null) as Context?
            ?: thread.getMethod("getSystemContext").invoke(thread.getMethod("systemMain").invoke(null)) as Context
        return Pair(
            checkNotNull(context.getSystemService(WifiManager::class.java)) { "无 WifiManager" },
            checkNotNull(context.getSystemService(ConnectivityManager::class.java)) { "无 ConnectivityManager" },
        )
    }
}
