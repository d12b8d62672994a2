/*
 * Converts between APRS text and values. It derives the APRS-IS login passcode, builds the
 * uncompressed position payload sent as a beacon, and turns received TNC2 lines into AprsStation
 * objects. parsePosition wraps parseLine, so index or number-format exceptions from short or
 * malformed lines become null. parseLine splits the header and decodes an uncompressed or
 * compressed position. It then reads either weather fields (symbol '_') or a course/speed
 * extension, and keeps what is left as the comment. Inline telemetry is read separately by
 * parseTelemetryFromText. The object holds only precompiled regexes and a lookup table, so it has
 * no mutable state.
 */
package com.example

import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToLong

/** Inline telemetry `T#seq,v1,...,v5,bbbbbbbb`; [bits] is "" when the packet carries none. */
data class InlineTelemetry(val seq: Int, val rawVals: List<Int>, val bits: String)

/** APRS-IS helpers (APRS101): login passcode, position encoding and TNC2 position decoding. */
object AprsParser {
    /**
     * The sequence is MIC or up to six digits. The value group accepts digits, '-', dots and
     * commas only, so it ends at the first other character.
     */
    private val TELEMETRY = Regex("""T#(MIC|\d{1,6}),?([-\d.,]*)""")
    private val CSE_SPD = Regex("""^(\d{3})/(\d{3})""")
    /**
     * Each wind part is three characters of digits, spaces or dots, so "..." placeholders match
     * and later read as null.
     */
    private val WIND = Regex("""^([\d .]{3})/([\d .]{3})""")
    private val DM = Regex("""(\d{2,3})(\d{2}\.\d{2})""")

    /** Weather field widths after the wind; L, l, s (snow) and # are consumed but not kept. */
    private val WX_FIELDS = mapOf(
        'g' to 3, 't' to 3, 'r' to 3, 'p' to 3, 'P' to 3, 'h' to 2, 'b' to 5,
        'L' to 3, 'l' to 3, 's' to 3, '#' to 3
    )

    /** APRS-IS passcode for [callsign]; the SSID is ignored, so "N0CALL-9" gives 13023 like "N0CALL". */
    fun generatePasscode(callsign: String): Int {
        // Only the base callsign counts: it is trimmed, upper-cased with a fixed locale so the
        // result doesn't depend on device language, and cut at the first '-'.
        val call = callsign.trim().uppercase(Locale.US).substringBefore('-')
        var hash = 0x73e2
        // Characters are taken in pairs: the even one is shifted into the high byte and the odd
        // one goes into the low byte. An odd-length call has no partner for its last character.
        for (i in call.indices step 2) {
            hash = hash xor (call[i].code shl 8)
            if (i + 1 < call.length) hash = hash xor call[i + 1].code
        }
        // Masking to 15 bits keeps the result non-negative. An empty call returns the starting
        // value masked.
        return hash and 0x7fff
    }

    /** Uncompressed position without timestamp, e.g. "!5213.50N/02100.25E>090/010 text". */
    fun formatPositionPayload(lat: Double, lon: Double, iconTable: Char, iconSymbol: Char, comment: String): String =
        "!" + toDm(lat, 2, 'N', 'S') + iconTable + toDm(lon, 3, 'E', 'W') + iconSymbol + comment

    /** Rounds to whole hundredths of a minute first, so 59.999' carries into the degrees. */
    private fun toDm(value: Double, degDigits: Int, pos: Char, neg: Char): String {
        // Worked example: 52.225 * 6000 = 313350, which gives 52 degrees, 1350 / 100 = 13 minutes
        // and 50 hundredths, so "5213.50N".
        val h = (Math.abs(value) * 6000).roundToLong()
        return String.format(Locale.US, "%0${degDigits}d%02d.%02d%c", h / 6000, h % 6000 / 100, h % 100, if (value < 0) neg else pos)
    }

    /**
     * Position report (`!`, `=`, `/`, `@`; uncompressed or compressed) from a TNC2 line
     * "SRC>DEST,PATH:payload", or null for anything else (messages, status, telemetry, objects,
     * Mic-E, malformed lines). Never throws.
     */
    fun parsePosition(rawLine: String): AprsStation? = try {
        parseLine(rawLine)
    } catch (e: Exception) {
        null
    }

    private fun parseLine(line: String): AprsStation? {
        val gt = line.indexOf('>')
        val colon = line.indexOf(':')
        // The source ends at the first '>', and the first ':' must come after it. indexOf gives -1
        // when ':' is missing, which also fails this test. Lines starting with '#' are APRS-IS
        // server comments.
        if (line.startsWith("#") || gt <= 0 || colon < gt) return null
        val src = line.substring(0, gt).trim()
        val info = line.substring(colon + 1)
        // For '/' and '@', substring(8) throws when the info is too short, and parsePosition turns
        // that into null.
        val body = when (info.firstOrNull()) {
            '!', '=' -> info.substring(1)
            '/', '@' -> info.substring(8) // 7-char timestamp after the id
            else -> return null
        }
        if (src.isEmpty() || body.isEmpty()) return null

        val first = body[0]
        // Uncompressed latitude starts with a digit, or with a space when position ambiguity
        // blanks it. Anything else is treated as compressed.
        val compressed = !(first.isDigit() || first == ' ')
        val lat: Double
        val lon: Double
        val table: Char
        val code: Char
        var rest: String
        var course: Int? = null
        var speed: Double? = null
        if (!compressed) {
            // Fixed layout: 8-char latitude, table, 9-char longitude, then the symbol code at
            // index 18. For example, "5213.50N/02100.25E>" gives 52.225 and about 21.0042.
            lat = fromDm(body.substring(0, 8), 2, 'N', 'S') ?: return null
            table = body[8]
            lon = fromDm(body.substring(9, 18), 3, 'E', 'W') ?: return null
            code = body[18]
            rest = body.substring(19)
        } else {
            // Compressed data starts with the symbol table: '/', '\\', an overlay letter A–Z, or
            // a–j standing for overlay digits.
            if (first != '/' && first != '\\' && first !in 'A'..'Z' && first !in 'a'..'j') return null
            // Thirteen chars are needed: table, 4+4 base-91 coordinate chars, symbol code and
            // three cs/type chars.
            if (body.length < 13 || body.substring(1, 9).any { it.code !in 33..123 }) return null
            // 'a' maps to '0' and 'c' maps to '2'.
            table = if (first in 'a'..'j') '0' + (first - 'a') else first
            // A value of 0 ("!!!!") gives latitude 90 and longitude -180; larger values move south
            // and east.
            lat = 90 - base91(body.substring(1, 5)) / 380926.0
            lon = -180 + base91(body.substring(5, 9)) / 190463.0
            code = body[9]
            val c = body[10].code - 33
            val s = body[11].code - 33
            val t = body[12].code - 33
            // cs is course/speed unless it is a range ('{') or altitude (T bits 4-3 = 10, GGA source)
            if (c in 0..89 && (t and 0x18) != 0x10) {
                course = c * 4
                // Course steps by 4 degrees (c=22 gives 88). Speed is in knots: s=0 gives 0 and
                // s=10 gives about 1.16.
                speed = 1.08.pow(s) - 1
            }
            rest = body.substring(13)
        }
        // Compressed characters can decode past the poles or the date line, and such reports are
        // dropped.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null

        var weather: WeatherData? = null
        if (code == '_') {
            // For a weather station, ccc/sss (or compressed cs) is the wind, not course/speed.
            val (wx, left) = parseWeather(rest, course, speed)
            weather = wx
            rest = left
            course = null
            speed = null
        } else if (!compressed) {
            // The extension must sit at the very start of the rest. "090/010 text" yields course
            // 90 and 10 knots, and " text" is trimmed into the comment.
            CSE_SPD.find(rest)?.let {
                course = it.groupValues[1].toInt()
                speed = it.groupValues[2].toDouble()
                rest = rest.substring(7)
            }
        }
        return AprsStation(
            callsign = src, latitude = lat, longitude = lon, symbol = "$table$code",
            comment = rest.trim(), course = course, speedKnots = speed, weather = weather, rawPacket = line
        )
    }

    /** "DDMM.mmN" / "DDDMM.mmE" to signed degrees; ambiguity spaces count as 0. */
    private fun fromDm(s: String, degDigits: Int, pos: Char, neg: Char): Double? {
        val hemi = s.last().uppercaseChar()
        // Spaces become zeros before matching, and the regex backtracks on the degree digits, so
        // "5213.50" splits into 52 and 13.50. The length check then enforces the degree width.
        val m = DM.matchEntire(s.dropLast(1).replace(' ', '0')) ?: return null
        val min = m.groupValues[2].toDouble()
        if ((hemi != pos && hemi != neg) || m.groupValues[1].length != degDigits || min >= 60) return null
        // For example, 52 + 13.50 / 60 = 52.225. The 'S' or 'W' hemisphere makes it negative.
        val deg = m.groupValues[1].toInt() + min / 60
        return if (hemi == neg) -deg else deg
    }

    /**
     * Reads the characters as base-91 digits, each offset by 33: "!!!\"" gives 1 and "!!\"!" gives
     * 91.
     */
    private fun base91(s: String): Int = s.fold(0) { acc, ch -> acc * 91 + (ch.code - 33) }

    /**
     * Reads wind `ddd/sss` (or the compressed cs, knots converted to mph) and the g/t/r/p/P/h/b
     * fields from the start of [text]. Returns the weather (null if nothing was reported) and the
     * text left after the fields.
     */
    private fun parseWeather(text: String, csCourse: Int?, csKnots: Double?): Pair<WeatherData?, String> {
        // Keys are the field letters plus 'D' and 'S' for wind direction and speed. A stored null
        // marks a field that was present but blank.
        val v = HashMap<Char, Int?>()
        var i = 0
        // Text wind takes priority over the compressed cs, and i = 7 skips "ddd/sss". For example,
        // "090/005g010t068h50b10132 wx" yields wind 90/5, gust 10, 68°F, 50%, 10132, and leaves "
        // wx".
        val wind = WIND.find(text)
        if (wind != null) {
            v['D'] = field(wind.groupValues[1])
            v['S'] = field(wind.groupValues[2])
            i = 7
        } else if (csCourse != null && csKnots != null) {
            v['D'] = csCourse
            // Knots to mph: 10 knots gives 12.
            v['S'] = Math.round(csKnots * 1.15078).toInt()
        }
        while (i < text.length) {
            // Stops at the first letter not in the table, or when the field would run past the
            // end.
            val width = WX_FIELDS[text[i]] ?: break
            if (i + 1 + width > text.length) break
            val raw = text.substring(i + 1, i + 1 + width)
            val n = field(raw)
            // A value with other characters ends the scan and stays in the comment. All-dot or
            // blank values are kept as null.
            if (n == null && raw.any { it != '.' && it != ' ' }) break
            v[text[i]] = n
            i += 1 + width
        }
        // When no field carried a number, the text is returned whole, wind part included.
        if (v.values.all { it == null }) return null to text
        val h = v['h']
        // Humidity "00" means 100%, so 0 becomes 100.
        return WeatherData(
            windDirection = v['D'], windSpeed = v['S'], windGust = v['g'], temperature = v['t'],
            rain1h = v['r'], rain24h = v['p'], rainSinceMidnight = v['P'],
            humidity = if (h == 0) 100 else h, pressure = v['b']
        ) to text.substring(i)
    }

    private fun field(s: String): Int? = s.trim().toIntOrNull()

    /**
     * First inline `T#seq,v1..v5[,bits]` in [text], or null. "MIC" as seq gives 0; decimal values
     * are rounded; values stop at the first empty/non-numeric one; bits are 8 chars of 0/1 or "".
     */
    fun parseTelemetryFromText(text: String): InlineTelemetry? {
        val m = TELEMETRY.find(text) ?: return null
        val seq = if (m.groupValues[1] == "MIC") 0 else m.groupValues[1].toInt()
        val parts = m.groupValues[2].split(',')
        // Only the first five parts are values, and takeWhile drops everything after the first
        // empty or non-numeric one, so "T#1,10,,30" gives [10]. Rounding sends 2.5 to 3.
        val vals = parts.take(5).map { it.toDoubleOrNull() }.takeWhile { it != null }.map { Math.round(it!!).toInt() }
        if (vals.isEmpty()) return null
        // The sixth part is the bit field. Its first eight characters are kept only if all of them
        // are 0 or 1.
        val bits = parts.getOrNull(5)?.take(8)?.takeIf { b -> b.length == 8 && b.all { it == '0' || it == '1' } } ?: ""
        return InlineTelemetry(seq, vals, bits)
    }
}
