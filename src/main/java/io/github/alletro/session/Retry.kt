package io.github.alletro.session

/** Which retry of an automatic reconnect this is (the log shows it out of 5). */
class Retry(val number: Int)
