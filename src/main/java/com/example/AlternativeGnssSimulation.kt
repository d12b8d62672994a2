/*
 * Runs as an endless simulation loop on the AprsManager while useRealGnss is false, replacing
 * _satellites every 800 ms with copies whose SNR, azimuth and elevation drift at random.
 */
package com.example

import kotlinx.coroutines.delay

suspend fun AprsManager.runAlternativeGnssSimulation() {
    if (useRealGnss) return
    delay(800)
    while (true) {
        val currentSats = _satellites.value
        val simulatedSats = currentSats.map { sat ->
            val maxDelta = if (sat.inUse) 4.5f else 2.5f
            // Jitter is uniform in [-maxDelta, maxDelta); an in-use satellite at 30 moves to
            // 25.5–34.5, then is clamped to 12–48.
            val snrJitter = (Math.random() * maxDelta * 2.0 - maxDelta).toFloat() // +/- maxDelta
            val newSnr = if (sat.inUse) {
                (sat.snr + snrJitter).coerceIn(12f, 48f)
            } else {
                (sat.snr + snrJitter).coerceIn(1f, 10f)
            }
            
            val azShift = (Math.random() * 0.4 - 0.2).toFloat()
            val elShift = (Math.random() * 0.2 - 0.1).toFloat()
            sat.copy(
                azimuth = (sat.azimuth + azShift + 360f) % 360f,
                elevation = (sat.elevation + elShift).coerceIn(5f, 85f),
                snr = newSnr
            )
        }
        _satellites.value = simulatedSats
        // Checked again after each publish, so turning on real GNSS ends the loop within one
        // cycle.
        if (useRealGnss) return
        delay(800)
    }
}
