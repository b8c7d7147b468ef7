package io.github.alletro.spike

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Binder
import androidx.test.core.app.ApplicationProvider
import app.carplay.discovery.CarNetworkSystem
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shizuku.shell.dropServer
import shizuku.shell.handServer

@RunWith(RobolectricTestRunner::class)
class DiscoverableWindowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /** The phone's Bluetooth as the user left it: on, connectable, not discoverable, a 120 s discoverable timeout. */
    @Before
    fun connectable() {
        CarNetworkSystem.bluetoothOn(app)
        handServer(app)
        assertEquals("connected", connectShell(app))
    }

    @After
    fun stop() = dropServer(app)

    private fun timeout() = (adapter.javaClass.getMethod("getDiscoverableTimeout").invoke(adapter) as Duration).seconds

    /** The shell service opens a 1 s discoverable window and, when it ends, restores the previous mode and timeout. */
    @Test
    fun windowOpensAndRestoresThePreviousMode() {
        val reply = SpikeShell.startBluetoothDiscoverable(Binder(), "round-1", 1)
        assertTrue(reply, reply.startsWith("OK 开启经典蓝牙可发现 1s"))
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.scanMode)
        assertEquals(1L, timeout())
        val deadline = System.currentTimeMillis() + 5_000
        while (adapter.scanMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.scanMode)
        assertEquals(120L, timeout())
    }

    /** A stop carrying an older round's token leaves the current window open; its own token ends it. */
    @Test
    fun staleTokenDoesNotEndTheWindow() {
        SpikeShell.startBluetoothDiscoverable(Binder(), "round-2", 30)
        assertEquals("SKIP 窗口已结束或不属于本轮", SpikeShell.stopBluetoothDiscoverable("round-1"))
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.scanMode)
        assertTrue(SpikeShell.stopBluetoothDiscoverable("round-2").startsWith("OK 可发现窗口结束"))
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.scanMode)
    }
}
