/*
 * The continuous-output frame formats of the scales, with their tare and zero commands, in one
 * place. Weights are given in kg, g or lb; weightKg converts them to kg.
 *
 * P00  ASCII line  "ST,GS,+0001.234kg\r\n": ST stable / US unstable, GS gross / NT net (tare).
 *      Tare "T\r\n", zero "Z\r\n".
 * P01  STX frame   "\u0002+001.234kgSG\u0003": sign, 3.3 digits, unit, S/U stable, G/N gross/net.
 *      Tare "\u0002T\u0003", zero "\u0002Z\u0003".
 * P02  "=" frame   "=432.100": the 7 characters of the weight in kg ("001.234") sent reversed,
 *      with no flags (stable and tare unknown). Tare "T", zero "Z".
 * P03  ASCII line  "W S G +1.234 kg\r\n": S/U stable, G/N gross/net, signed weight, unit.
 *      Tare "TARE\r\n", zero "ZERO\r\n".
 * XS   binary, 8 bytes: 'X' 'S', flags (bit 0 stable, bit 1 net), weight in grams as a signed
 *      32-bit big-endian integer, then the XOR of bytes 2..6. Tare 'X' 'S' 'T', zero 'X' 'S' 'Z'.
 *
 * AUTO takes the first protocol whose frame appears in the received stream.
 */
package com.elvano.smartscale.sdk

internal class ParsedWeight(val weightKg: Double?, val unit: String, val stable: Boolean?, val tare: Boolean?, val error: String? = null)

internal object ScaleProtocols {
    private val CHARSET = Charsets.ISO_8859_1
    private val FRAMES = linkedMapOf(
        SerialProtocol.XS to Regex("XS[\\x00-\\x03][\\s\\S]{5}"),
        SerialProtocol.P01 to Regex("\\x02([+-]\\d{3}\\.\\d{3})(kg|g|lb)([SU])([GN])\\x03"),
        SerialProtocol.P02 to Regex("=([0-9.]{7})"),
        SerialProtocol.P00 to Regex("(ST|US),(GS|NT),([+-]\\d+(?:\\.\\d+)?)(kg|g|lb)\\r\\n"),
        SerialProtocol.P03 to Regex("W ([SU]) ([GN]) ([+-]\\d+(?:\\.\\d+)?) (kg|g|lb)\\r\\n")
    )

    fun command(protocol: SerialProtocol, zero: Boolean): ByteArray = when (protocol) {
        SerialProtocol.P01 -> if (zero) "\u0002Z\u0003" else "\u0002T\u0003"
        SerialProtocol.P02 -> if (zero) "Z" else "T"
        SerialProtocol.P03 -> if (zero) "ZERO\r\n" else "TARE\r\n"
        SerialProtocol.XS -> if (zero) "XSZ" else "XST"
        else -> if (zero) "Z\r\n" else "T\r\n"
    }.toByteArray(CHARSET)

    /**
     * Takes the complete frames out of buffer (leaving a partial one for later) and parses them.
     * For AUTO, detected names the protocol found so far; the callback gets it with each frame.
     */
    fun decode(buffer: StringBuilder, protocol: SerialProtocol, onFrame: (SerialProtocol, ParsedWeight) -> Unit): SerialProtocol {
        var current = protocol
        if (current == SerialProtocol.AUTO) {
            current = FRAMES.entries.mapNotNull { (p, r) -> r.find(buffer)?.let { p to it.range.first } }
                .minByOrNull { it.second }?.first ?: run { trim(buffer); return SerialProtocol.AUTO }
        }
        val regex = FRAMES.getValue(current)
        var consumed = 0
        regex.findAll(buffer).forEach { m ->
            consumed = m.range.last + 1
            onFrame(current, parse(current, m))
        }
        buffer.delete(0, consumed)
        trim(buffer)
        return current
    }

    private fun trim(buffer: StringBuilder) {
        if (buffer.length > MAX_BUFFER) buffer.delete(0, buffer.length - MAX_BUFFER)
    }

    private fun parse(protocol: SerialProtocol, m: MatchResult): ParsedWeight {
        val g = m.groupValues
        return when (protocol) {
            SerialProtocol.P00 -> weight(g[3], g[4], g[1] == "ST", g[2] == "NT")
            SerialProtocol.P01 -> weight(g[1], g[2], g[3] == "S", g[4] == "N")
            SerialProtocol.P02 -> g[1].reversed().toDoubleOrNull()?.let { ParsedWeight(it, "kg", null, null) }
                ?: ParsedWeight(null, "kg", null, null, "P02 重量无效：${g[1]}")
            SerialProtocol.P03 -> weight(g[3], g[4], g[1] == "S", g[2] == "N")
            else -> {
                val b = m.value.toByteArray(CHARSET)
                val sum = (2..6).fold(0) { acc, i -> acc xor b[i].toInt() } and 0xff
                if (sum != (b[7].toInt() and 0xff)) ParsedWeight(null, "kg", null, null, "XS 校验失败")
                else {
                    val grams = (3..6).fold(0) { acc, i -> (acc shl 8) or (b[i].toInt() and 0xff) }
                    ParsedWeight(grams / 1000.0, "kg", b[2].toInt() and 1 != 0, b[2].toInt() and 2 != 0)
                }
            }
        }
    }

    private fun weight(value: String, unit: String, stable: Boolean, tare: Boolean) = ParsedWeight(
        value.toDouble() * when (unit) { "g" -> 0.001; "lb" -> 0.45359237; else -> 1.0 }, unit, stable, tare
    )

    private const val MAX_BUFFER = 256
}
