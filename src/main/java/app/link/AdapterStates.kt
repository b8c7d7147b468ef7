package app.link

/** 链路已连上车机：首页的 [app.session.Connected]。 */
typealias AdapterNetwork = app.session.Connected

/** 链路正在（重新）连接车机：首页的 [app.session.Negotiating]。 */
typealias AdapterRetrying = app.session.Negotiating
