/*
 * Checks AprsParser and TelemetryParser on hand-written lines: passcodes, formatted positions
 * parsed back, timestamped, compressed and weather reports, inline telemetry, and lines that must
 * give no position. line() puts each payload behind one fixed header.
 */
package com.example

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AprsParserTest {
    private fun line(payload: String) = "SP5ABC-9>APRS,TCPIP*:$payload"

    @Test
    fun passcodeIgnoresSsidAndCase() {
        assertEquals(13023, AprsParser.generatePasscode("N0CALL"))
        assertEquals(13023, AprsParser.generatePasscode("n0call-9"))
    }

    @Test
    fun formattedPayloadParsesBack() {
        // The third pair tests rounding at a minute edge: 52.9999999 must become 53°00.00, not
        // 52°60.00, as the check after the loop shows.
        for ((lat, lon) in listOf(52.2297 to 21.0122, -33.8688 to -151.2093, 52.9999999 to 21.9999999)) {
            val payload = AprsParser.formatPositionPayload(lat, lon, '/', '>', "090/019/A=000328 Mobile")
            val station = AprsParser.parsePosition(line(payload))!!
            assertEquals(lat, station.latitude, 1e-4)
            assertEquals(lon, station.longitude, 1e-4)
            assertEquals("SP5ABC-9", station.callsign)
            assertEquals("/>", station.symbol)
            assertEquals(90, station.course)
            assertEquals(19.0, station.speedKnots!!, 1e-9)
            // The 090/019 extension becomes course and speed and is taken out of the comment,
            // leaving the altitude text.
            assertEquals("/A=000328 Mobile", station.comment)
        }
        assertEquals("!5300.00N/02200.00E-", AprsParser.formatPositionPayload(52.9999999, 21.9999999, '/', '-', ""))
    }

    @Test
    fun timestampedAndCompressedPositions() {
        val timed = AprsParser.parsePosition("N0CALL>APRS:@092345z4903.50N/07201.75W>088/036 text")!!
        // 49°03.50′ is 49 + 3.5/60 = 49.058333, and 72°01.75′ west is -72.029167.
        assertEquals(49.058333, timed.latitude, 1e-5)
        assertEquals(-72.029167, timed.longitude, 1e-5)
        assertEquals("text", timed.comment)

        val compressed = AprsParser.parsePosition("N0CALL>APRS:!/5L!!<*e7>7P[ comment")!!
        assertEquals(49.5, compressed.latitude, 1e-4)
        assertEquals(-72.75, compressed.longitude, 1e-4)
        assertEquals("/>", compressed.symbol)
        assertEquals(88, compressed.course)
        assertEquals(36.2, compressed.speedKnots!!, 0.05)
        assertEquals("comment", compressed.comment)
    }

    @Test
    fun weatherReport() {
        val station = AprsParser.parsePosition(line("!4903.50N/07201.75W_220/004g005t077r000p000P000h50b09900wRSW"))!!
        // Fields in order: wind direction, speed, gust, temperature, rain over 1 h, 24 h and since
        // midnight, humidity, pressure; a weather report's 220/004 is wind, so there is no course.
        assertEquals(WeatherData(220, 4, 5, 77, 0, 0, 0, 50, 9900), station.weather)
        assertNull(station.course)
        val missing = AprsParser.parsePosition(line("@092345z4903.50N/07201.75W_.../...g...t-05h00b10132 Home"))!!
        // Dotted fields stay null and t-05 is read as -5.
        assertEquals(WeatherData(temperature = -5, humidity = 100, pressure = 10132), missing.weather)
    }

    @Test
    fun inlineTelemetryIsDecoded() {
        val telemetry = AprsParser.parseTelemetryFromText(line("!4903.50N/07201.75W- T#005,199,000,255,073,123,01101001"))!!
        assertEquals(InlineTelemetry(5, listOf(199, 0, 255, 73, 123), "01101001"), telemetry)
        val decoded = TelemetryParser.decodeTelemetry("SP5ABC-9", telemetry.seq, telemetry.rawVals, telemetry.bits)
        assertEquals(listOf(199.0, 0.0, 255.0, 73.0, 123.0), decoded.first)
        // Two raw values still give five channels, with the last three null.
        assertEquals(listOf(12.0, 3.0, null, null, null), TelemetryParser.decodeTelemetry("X", 0, listOf(12, 3), "").first)
        assertNull(AprsParser.parseTelemetryFromText("no telemetry here"))
    }

    @Test
    fun linesWithoutPositionGiveNull() {
        // Each line is its own failure message: messages, status, bare telemetry, server comments,
        // headerless text, a cut-off position and a 63-minute latitude must all give null.
        listOf(
            "SP5ABC>APRS::N0CALL   :hello",
            "SP5ABC>APRS:>status",
            "SP5ABC>APRS:T#005,1,2,3,4,5,00000000",
            "# aprsc 2.1.19",
            "hello",
            "SP5ABC>APRS:!49",
            "SP5ABC>APRS:!4963.50N/07201.75W-",
        ).forEach { assertNull(it, AprsParser.parsePosition(it)) }
    }
}
