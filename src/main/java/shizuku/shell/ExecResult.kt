/*
 * Holds a shell command's exit code with its trimmed stdout and stderr text.
 */
package shizuku.shell

data class ExecResult(
    val code: Int,
    val out: String,
    val err: String,
) {
    val isSuccess: Boolean get() = code == 0
}
