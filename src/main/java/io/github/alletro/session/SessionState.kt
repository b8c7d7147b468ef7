package io.github.alletro.session

import app.bluetooth2.Ticket

/** 增强发现请求的当前票据；同一时刻只有一个请求有效。 */
internal class SessionState {
    var activeTicket: Ticket? = null

    /** 系统已给出关联确认入口（只打开一次）。 */
    var pending = false

    @Synchronized
    fun isActive(ticket: Ticket): Boolean = activeTicket == ticket
}
