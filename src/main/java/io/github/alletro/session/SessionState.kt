package io.github.alletro.session

import app.bluetooth2.Ticket

/** 增强发现申请的进行状态：当前有效的票据，以及系统确认页是否已经打开。 */
internal class SessionState {
    @Volatile
    var activeTicket: Ticket? = null

    @Volatile
    var pending: Boolean = false

    /** ticket 仍是当前申请。 */
    fun isActive(ticket: Ticket): Boolean = activeTicket == ticket
}
