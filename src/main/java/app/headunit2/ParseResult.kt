/*
 * Pairs a parsed schema number with its profiles; toString prints both.
 */
package app.headunit2

data class ParseResult(val schema: Int, val profiles: List<HeadUnitProfile>) {
    override fun toString(): String = "Parsed(schema=$schema, profiles=$profiles)"
}
