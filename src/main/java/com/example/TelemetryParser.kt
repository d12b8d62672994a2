/*
 * Turns raw inline telemetry numbers into channel values and bit labels with fixed coefficients,
 * so callsign and seq do not change the result.
 */
package com.example

/** Decodes APRS telemetry values (`T#` reports). */
object TelemetryParser {
    /** Spec default coefficients (a, b, c): value = a·x² + b·x + c, i.e. the raw value itself. */
    private val DEFAULT_EQNS = Triple(0.0, 1.0, 0.0)

    /**
     * Returns the 5 analog channels decoded by a·x²+b·x+c (null where [rawVals] has no value)
     * and bit labels "B1:1".."B8:0" (one per char of [bits]; empty when [bits] is empty).
     * No EQNS messages are ever seen, so every station ([callsign]) uses the default coefficients.
     */
    fun decodeTelemetry(callsign: String, seq: Int, rawVals: List<Int>, bits: String): Pair<List<Double?>, List<String>> {
        val (a, b, c) = DEFAULT_EQNS
        // For example, rawVals [12, 3] give [12.0, 3.0, null, null, null]; values past the fifth
        // are dropped.
        val decoded = (0 until 5).map { i -> rawVals.getOrNull(i)?.toDouble()?.let { x -> a * x * x + b * x + c } }
        // Bits past the eighth are ignored.
        val labels = bits.take(8).mapIndexed { i, ch -> "B${i + 1}:$ch" }
        return decoded to labels
    }
}
