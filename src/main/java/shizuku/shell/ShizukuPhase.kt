/*
 * Orders Shizuku readiness as four steps, from not installed to ready.
 */
package shizuku.shell

/** Shizuku 的粗粒度状态，按设置步骤的先后排列：未安装、未运行、未授权、就绪。 */
enum class ShizukuPhase {
    NotInstalled,
    NotRunning,
    NotGranted,
    Ready,
}
