package app.iap2

/** IdentificationInformation 里声明的一个 HID 组件：组件 ID 与功能（usage page）。 */
data class HidComponent(
    val identifier: Int,
    val usagePage: Int,
)
