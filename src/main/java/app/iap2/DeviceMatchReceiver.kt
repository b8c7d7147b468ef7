/*
 * Counts down the shared latch when a broadcast carries a Bluetooth device with the watched
 * device's address, so a waiting thread can resume; other broadcasts are ignored.
 */
package app.iap2

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.CountDownLatch

class DeviceMatchReceiver(
    private val device: BluetoothDevice,
    private val latch: CountDownLatch
) : BroadcastReceiver() {
  override fun onReceive(receiverContext: Context, intent: Intent) {
    val d = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
    if (d?.address == device.address) latch.countDown()
  }
}
