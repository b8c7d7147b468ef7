package app.iap2

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/** 进程级的 applicationContext，由 AlleTroApp.onCreate 最先设置。 */
object AppContextHolder {
    @Volatile
    var context: Context? = null

    /**
     * Reads the sticky battery broadcast: a plugged charger, the charging state (0 not charging,
     * 1 charging, 2 full) and the level in percent. Fields stay null when unknown.
     */
    fun snapshot(): Iap2Power {
        val intent = context?.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return Iap2Power(null, null, null)
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return Iap2Power(
            externalCharger = if (plugged < 0) null else plugged != 0,
            chargingState = when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> 1
                BatteryManager.BATTERY_STATUS_FULL -> 2
                -1 -> null
                else -> 0
            },
            level = if (level < 0 || scale <= 0) null else level * 100 / scale,
        )
    }
}
