package app.iap2

import S1.c_2

internal class SequenceWindowFilter(
    private val base: Int,
    private val window: Int,
) : c_2 {
    // True when the packet's sequence number is not 1..window steps after base (mod 256).
    override fun invoke(value: Any?): Any {
        val packet = value as LinkPacket
        // Base 250, window 10: sequence 4 gives 10, so false.
        return ((packet.sequence - base) and 0xFF) !in 1..window
    }
}
