/*
 * One function object with two behaviours, fixed by the constructor used. Mode 0 hands the
 * DatagramSocket argument, with the stored host, port and endpoint, to
 * SessionManager.socketProvider1.bindOrConnectUdp. Mode 1 takes a key of the stored JSONObject and
 * returns "key:description", passing nested objects to HudLinkManager.summarize at depth + 1. The
 * private constructor stores either the port or the nesting level in depth, and invoke casts
 * source, extra and the argument back to the types its mode expects.
 */
package io.github.alletro.session

import app.bluetooth2.CarPlayUtils
import app.carplay.discovery.EndpointInfo
import app.navigation.HudLinkManager
import java.net.DatagramSocket
import java.util.regex.Pattern
import org.json.JSONObject

class SessionFunction private constructor(
    private val mode: Int,
    private val depth: Int,
    private val source: Any?,
    private val extra: Any?
) : (Any?) -> Any? {

    constructor(port: Int, host: String, endpoint: EndpointInfo) : this(0, port, host, endpoint)

    constructor(jsonObject: JSONObject, depth: Int, hudLinkManager: HudLinkManager) :
            this(1, depth, jsonObject, hudLinkManager)

    override fun invoke(item: Any?): Any? {
        return when (mode) {
            0 -> {
                val endpoint = extra as EndpointInfo
                val socket = item as DatagramSocket
                SessionManager.socketProvider1.bindOrConnectUdp(
                    depth,
                    source as String,
                    endpoint,
                    socket
                )
            }

            else -> {
                val key = item as String
                val value = (source as JSONObject).opt(key)
                val hudLinkManager = extra as HudLinkManager
                // Cases are tried in order and the first match wins. From depth 5 on, a nested
                // JSONObject drops to the class-name case and reports "JSONObject"; an absent key
                // gives "key:null".
                val description: String = when {
                    value is JSONObject && depth < 5 ->
                        hudLinkManager.summarize(value, depth + 1)

                    // These keys may carry nested JSON as text; otherwise only the shape of the text is reported
                    value is String && setOf("datas", "data", "message").contains(key) && depth < 5 -> {
                        val nested = CarPlayUtils.parseJsonObjectOrNull(value)
                        if (nested != null) {
                            hudLinkManager.summarize(nested, depth + 1)
                        } else {
                            // Only the string's shape is reported, never its content. For example,
                            // "YWJj" (length 4) is base64-like, while "abcde" (length 5, and 5 % 4
                            // == 1) is other.
                            val encoding = when {
                                value.startsWith("%") -> "percent"
                                value.startsWith("[") -> "array"
                                value.startsWith("\"") -> "quoted"
                                value.startsWith("{") -> "object"
                                value.any { it < ' ' && !it.isWhitespace() } -> "binary-string"
                                value.length % 4 != 1 &&
                                        Pattern.compile("[A-Za-z0-9+/=_-]+").matcher(value).matches() ->
                                    "base64-like"

                                else -> "other"
                            }
                            "String(length=" + value.length + ",encoding=" + encoding + ")"
                        }
                    }

                    // Echoed only when the whole value is a letter followed by at most 40 letters,
                    // digits or underscores, e.g. "type:START_1". Other strings fall through to
                    // "String".
                    value is String && setOf("type", "status", "event", "cmd", "command").contains(key) &&
                            Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,40}").matcher(value).matches() ->
                        value

                    // Numbers print only under these keys, e.g. "code:404". Under other keys they
                    // report their class name, such as "Integer".
                    value is Number && setOf(
                        "bizType", "code", "errorCode", "action", "type", "status", "icon"
                    ).contains(key) -> value.toString()

                    value is Boolean -> value.toString()
                    value != null -> value.javaClass.simpleName
                    else -> "null"
                }
                "$key:$description"
            }
        }
    }
}
