package io.github.alletro.carui

/**
 * 车机 UI 投屏器：把车机主屏（CarHomeActivity）画在虚拟显示上，编码后发给车机。
 */
object CarUiCaster {
    /** 投屏进行中（主屏编码器与虚拟显示在工作）时为 true。 */
    @Volatile
    var running: Boolean = false
        private set
}
