package shizuku.shell

/** Shizuku 的准备阶段，按引导顺序：未安装、服务未启动、未授权、就绪。 */
enum class ShizukuPhase {
    NotInstalled,
    NotRunning,
    NotGranted,
    Ready,
}
