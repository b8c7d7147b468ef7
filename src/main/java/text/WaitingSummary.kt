package text

/** 等车机邀请时每 15 秒一行的小结：端点模式、已等秒数、本轮新来的蓝牙 iAP2 会话。 */
fun waitingSummary(endpointMode: String, waitedSeconds: Long, newSessions: Int, iap2NotStarted: Boolean): String =
    "SESSION: 等待本轮车机邀请/端点（端点模式=$endpointMode），已等 ${waitedSeconds}s；本轮新 iAP2 会话=$newSessions" +
        if (iap2NotStarted) "；ACL 已连但车机尚未发起 iAP2" else "；保持广播与监听"
