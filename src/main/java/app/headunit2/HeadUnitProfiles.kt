/*
 * Keeps the remote head-unit profiles in memory, rebuilt from JSON text stored in SettingsStore
 * preferences. reload parses again only when that text differs from remoteJson, so setting
 * remoteJson to null forces a fresh parse. parseProfiles accepts either a bare array or an object
 * with a schema number and a profiles array. parseProfile lays each entry over a HeadUnitCatalog
 * profile. isSupported reloads, then checks the parsed list and schema against the per-id
 * minimums.
 */
package app.headunit2

import app.prefs.SettingsStore
import org.json.JSONArray
import org.json.JSONObject

object HeadUnitProfiles {

    /** 从远程配置解析出来的档案列表 */
    var profiles: List<HeadUnitProfile> = emptyList()

    /** 上次解析出来的配置 schema 版本 */
    var schemaVersion: Int = 0

    /** 各档案要求的最低配置 schema，未列出的档案要求 8 */
    private val requiredSchemaById: Map<String, Int> = mapOf(
        "bmw_id9" to 9,
        "mercedes_mbux" to 10,
        "bmw_id6" to 11,
        "bmw_id85" to 12,
    )

    /** 上次拿去解析的原始 json 文本，对比用 */
    var remoteJson: String? = null

    /** 给定的配置 schema 是否达到该档案要求的最低版本 */
    fun meetsRequiredSchema(schema: Int, id: String): Boolean =
        schema >= (requiredSchemaById[id] ?: 8)

    /**
     * An id that is not listed is unsupported. A listed id whose table minimum is above the parsed
     * schema is supported only if no builtin profile has the same id. Under schema 10, an id
     * needing 10 passes, while one needing 11 passes only when it is not builtin.
     */
    fun isSupported(id: String): Boolean {
        reload()
        if (profiles.none { it.id == id }) {
            return false
        }
        reload()
        return if (meetsRequiredSchema(schemaVersion, id)) {
            true
        } else {
            HeadUnitCatalog.builtinProfiles.any { it.id == id }.not()
        }
    }

    /** 每次都读一次 SharedPreferences；远程 json 变了才重新解析 */
    fun reload() {
        val prefs = SettingsStore.requirePrefs()
        val json = prefs.getString("head_unit_remote_json", "") ?: ""
        // Blank or absent text clears the profiles and resets the schema to 0 without parsing.
        if (json.isBlank()) {
            remoteJson = json
            profiles = emptyList()
            schemaVersion = 0
            return
        }
        if (json == remoteJson) {
            return
        }
        // A parse failure gives schema 0 and no profiles, but remoteJson still records the text,
        // so the same bad text is not parsed again.
        val result = runCatching { parseProfiles(json) }
        val parsed = result.getOrDefault(ParseResult(0, emptyList()))
        remoteJson = json
        profiles = parsed.profiles
        schemaVersion = parsed.schema
    }

    /** 解析完整配置的方法；顶层是数组时 schema 记为 0 */
    fun parseProfiles(json: String): ParseResult {
        val text = json.trim()
        if (text.startsWith("[")) {
            val types = JSONArray(text)
            val result = mutableListOf<HeadUnitProfile>()
            for (i in 0 until types.length()) {
                // Non-object elements and entries that parseProfile rejects are skipped instead of
                // failing the whole list.
                val obj = types.optJSONObject(i) ?: continue
                parseProfile(obj)?.let(result::add)
            }
            return ParseResult(0, result)
        }

        val root = JSONObject(text)
        // "_schema" takes priority over "schema". A missing or non-numeric value gives 0, which is
        // below every minimum in the schema table.
        val schema = root.optInt(if (root.has("_schema")) "_schema" else "schema", 0)
        val array = root.optJSONArray("profiles") ?: JSONArray()
        val result = mutableListOf<HeadUnitProfile>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            parseProfile(obj)?.let(result::add)
        }
        return ParseResult(schema, result)
    }

    /** 单个 profile 解析：基底是本地目录里同 id 的档案，没有就用 HeadUnitCatalog.bmwId85 */
    fun parseProfile(obj: JSONObject): HeadUnitProfile? {
        val id = obj.optString("id").trim()
        if (id.isEmpty()) return null

        val baseline = HeadUnitCatalog.builtinProfiles.firstOrNull { it.id == id }
            ?: HeadUnitCatalog.bmwId85

        val fallback = baseline.fallbackAirplayPorts
        // Non-numeric ports read as 0 and are dropped, as is anything outside 1..65535. If none
        // remain, the baseline ports are kept, so [0, 7000, 70000] gives [7000] and [0] gives the
        // baseline list.
        val ports = obj.optJSONArray("fallbackAirplayPorts")
            ?.let { arr ->
                (0 until arr.length())
                    .map { arr.optInt(it) }
                    .filter { it in 1..65535 }
            }
            ?.takeIf { it.isNotEmpty() }
            ?: fallback

        // A blank label falls back to the baseline, but model and notes fall back only when the
        // key is missing or null, so an empty string is kept.
        val label = obj.optString("label").ifBlank { baseline.label }
        val model = obj.optString("model", baseline.model)
        val notes = obj.optString("notes", baseline.notes)
        val verified = obj.optBoolean("verified", baseline.verified)
        // A key that is present but blank or null sets null and clears the baseline value; only an
        // absent key keeps the baseline.
        val touchDisplay = if (obj.has("touchDisplay")) {
            obj.optString("touchDisplay", "").takeIf { it.isNotBlank() }
        } else {
            baseline.touchDisplay
        }
        val pairingHint = if (obj.has("pairingHint")) {
            obj.optString("pairingHint", "").takeIf { it.isNotBlank() }
        } else {
            baseline.pairingHint
        }

        // Each flag keeps its baseline value when its key is missing or not readable as a boolean,
        // and the built profile then passes through withQuirks.
        return HeadUnitProfile(
            id = id,
            label = label,
            model = model,
            notes = notes,
            verified = verified,
            validatesDeviceId = obj.optBoolean("validatesDeviceId", baseline.validatesDeviceId),
            sendCarPlayAvailability = obj.optBoolean("sendCarPlayAvailability", baseline.sendCarPlayAvailability),
            openEaSessions = obj.optBoolean("openEaSessions", baseline.openEaSessions),
            sendTransportIdentifier = obj.optBoolean("sendTransportIdentifier", baseline.sendTransportIdentifier),
            replyPowerUpdates = obj.optBoolean("replyPowerUpdates", baseline.replyPowerUpdates),
            dropProfilesBeforeIap2 = obj.optBoolean("dropProfilesBeforeIap2", baseline.dropProfilesBeforeIap2),
            allowOutboundIap2 = obj.optBoolean("allowOutboundIap2", baseline.allowOutboundIap2),
            abortWhenCarPlayWindowClosed = obj.optBoolean("abortWhenCarPlayWindowClosed", baseline.abortWhenCarPlayWindowClosed),
            preferMdnsAirplay = obj.optBoolean("preferMdnsAirplay", baseline.preferMdnsAirplay),
            requireAirplayActivation = obj.optBoolean("requireAirplayActivation", baseline.requireAirplayActivation),
            advertiseOnCurrentWifi = obj.optBoolean("advertiseOnCurrentWifi", baseline.advertiseOnCurrentWifi),
            requireFreshCtrlInvite = obj.optBoolean("requireFreshCtrlInvite", baseline.requireFreshCtrlInvite),
            useScreenResourceLifecycle = obj.optBoolean("useScreenResourceLifecycle", baseline.useScreenResourceLifecycle),
            mbuxScreenBootstrap = obj.optBoolean("mbuxScreenBootstrap", baseline.mbuxScreenBootstrap),
            id9ScreenBootstrap = obj.optBoolean("id9ScreenBootstrap", baseline.id9ScreenBootstrap),
            nbtAudioFirst = obj.optBoolean("nbtAudioFirst", baseline.nbtAudioFirst),
            fallbackAirplayPorts = ports,
            touchDisplay = touchDisplay,
            pairingHint = pairingHint
        ).withQuirks()
    }
}
