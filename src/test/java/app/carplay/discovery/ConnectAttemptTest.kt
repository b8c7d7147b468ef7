package app.carplay.discovery

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectAttemptTest {
    /** The hand-off off another saved Wi-Fi turns its autojoin off once; cancelling turns it back on, and the attempt is spent. */
    @Test
    fun handoffTurnsAutojoinOffAndCancelTurnsItBackOn() {
        val autojoin = mutableListOf<Pair<Int, Boolean>>()
        val attempt = ConnectAttempt()
        fun tryHome(saved: SavedNetwork?) = attempt.tryConnect(
            "CarAP", { true }, { saved }, { true }, { network, allow -> autojoin += network.id to allow }, { true }, { Unit },
        )
        // Already on the car's own network: nothing to hand off from.
        assertFalse(tryHome(SavedNetwork(3, "CarAP", autojoin = true)))
        assertTrue(tryHome(SavedNetwork(7, "Home", autojoin = true)))
        assertEquals(listOf(7 to false), autojoin)
        attempt.cancel()
        assertEquals(listOf(7 to false, 7 to true), autojoin)
        assertFalse(tryHome(SavedNetwork(7, "Home", autojoin = true)))
    }
}
