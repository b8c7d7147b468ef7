package app.prefs

/** 带修订号的发布口：getter 读当前值，listener 接收每次发布的新值。 */
class EventSink(
    val getter: () -> Any?,
    val listener: (String?) -> Any?,
) {
    /** 每次发布递增。 */
    @Volatile
    var revision: Long = 0L
}
