/*
 * Function object returning System.nanoTime() boxed as Any, with one shared instance exposed as a
 * static field.
 */
package app.iap2

class NanoTimeSupplier internal constructor() : () -> Any {
    override fun invoke(): Any = System.nanoTime()

    companion object {
        @JvmField
        val NANO_TIME: NanoTimeSupplier = NanoTimeSupplier()
    }
}
