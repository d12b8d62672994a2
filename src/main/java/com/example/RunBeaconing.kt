/*
 * Drives position beaconing as a polling loop on AprsManager state that runs once a second. Each
 * pass reads the latest location, picks a time threshold and decides whether to send. A send
 * happens on the reset flag, on elapsed time, on distance moved (fixed mode) or on a heading
 * change (SmartBeaconing). The remaining seconds are written to _nextBeaconCountdown on every pass
 * and cleared when the transmitter stops. lastSentLat, lastSentLon and resetBeaconInterval are
 * shared manager state, while the timing and bearing variables live only for one run.
 */
package com.example

import android.location.Location
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Pętla w tle działająca, dopóki nadajnik jest uruchomiony.
 * Co 1 sekundę oblicza odstęp czasu, dystans i bieżące kąty.
 * Wysyła beacon, gdy minie interwał, zostanie przekroczony próg dystansu lub (w SmartBeaconing) wykryty zakręt.
 */
internal suspend fun AprsManager.runBeaconing() {
    // Starting from launch time together with the 3-second first threshold makes the first beacon
    // go out about 3 seconds after start.
    var lastSentTime: Long = System.currentTimeMillis()
    var lastSentBearing: Float = 0f
    var isFirstBeacon = true

    logEvent("INFO", "Rozpoczęto nadawanie beacona w tle. Tryb: ${settings.beaconMode}")

    while (_isTransmitterRunning.value) {
        val loc = _currentLocation.value
        val now = System.currentTimeMillis()

        val isSmartMode = settings.beaconMode == "SmartBeaconing"
        val speedKmh = if (loc != null && loc.hasSpeed()) loc.speed * 3.6f else 0f

        // Obliczanie progu czasu do wysłania (SmartBeaconing vs Fixed Time)
        val turnTimeSeconds = if (isFirstBeacon) {
            3 // Zaraz po starcie wyślij pierwszego beacona w 3 sekundy
        } else if (!isSmartMode) {
            // Fixed interval is floored at 10 s, e.g. a setting of 5 gives 10.
            settings.updateInterval.coerceAtLeast(10)
        } else {
            computeSmartBeaconInterval(speedKmh)
        }

        // Integer division truncates, e.g. 2999 ms counts as 2 s.
        val secondsSinceLastSent = (now - lastSentTime) / 1000L
        var shouldSend = false

        // The reset flag wins over every other trigger and is cleared here, so it forces exactly
        // one beacon.
        if (resetBeaconInterval) {
            shouldSend = true
            resetBeaconInterval = false
        } else if (secondsSinceLastSent >= turnTimeSeconds) {
            shouldSend = true
        } else if (!isSmartMode && loc != null && lastSentLat != null && lastSentLon != null && !isFirstBeacon) {
            // Wykrywanie przebytego dystansu (dla zwykłego interwału)
            val results = FloatArray(1)
            // Reached only in fixed mode after the first beacon with known last-sent coordinates;
            // the result in metres is converted to km below.
            Location.distanceBetween(
                lastSentLat!!, lastSentLon!!,
                loc.latitude, loc.longitude, results
            )
            val distanceMovedKm = results[0] / 1000f
            val requiredDistKm = settings.beaconDistance

            if (distanceMovedKm >= requiredDistKm) {
                logEvent("TX", "Dystans: Przejechano ${String.format(Locale.US, "%.2f", distanceMovedKm)} km (próg: ${String.format(Locale.US, "%.1f", requiredDistKm)} km). Wysyłam beacon...")
                shouldSend = true
            }
        }

        // Uaktualnij pozostały licznik odliczania w czasie rzeczywistym
        val secondsRemaining = (turnTimeSeconds - secondsSinceLastSent).coerceAtLeast(0L)
        _nextBeaconCountdown.value = secondsRemaining.toInt()

        if (shouldSend) {
            sendPositionBeacon()
            lastSentTime = System.currentTimeMillis()
            isFirstBeacon = false
            // Without a bearing in the fix, the previous reference bearing is kept for turn
            // detection.
            if (loc != null && loc.hasBearing()) {
                lastSentBearing = loc.bearing
            }
            // Replaces the countdown computed above, which would read 0 right after a send, with
            // the full next interval.
            _nextBeaconCountdown.value = if (!isSmartMode) {
                settings.updateInterval.coerceAtLeast(10)
            } else {
                computeSmartBeaconInterval(speedKmh)
            }
        } else if (isSmartMode && loc != null && !isFirstBeacon) {
            // Wykrywanie zakrętów na żywo ("Turn Tracking")
            if (speedKmh > settings.sbLowSpeed) {
                // A fix without bearing is treated as 0°, so the difference is measured against
                // north.
                val currentBearing = if (loc.hasBearing()) loc.bearing else 0f
                var bearingDiff = abs(currentBearing - lastSentBearing)
                // Folds the difference into 0..180, e.g. 350 vs 10 gives 340, then 20.
                if (bearingDiff > 180f) bearingDiff = 360f - bearingDiff

                // Turn threshold shrinks as speed grows
                val dynamicTurnThreshold = settings.sbMinTurnAngle + settings.sbTurnSlope / speedKmh
                val minTurnTimeSec = settings.sbMinTurnTime

                // sbMinTurnTime keeps a long curve from firing a beacon every second.
                if (bearingDiff >= dynamicTurnThreshold && secondsSinceLastSent >= minTurnTimeSec) {
                    logEvent("TX", "SmartBeaconing ZAKRĘT: Wykryto zmianę kierunku o ${String.format(Locale.US, "%.1f", bearingDiff)}° (próg: ${String.format(Locale.US, "%.1f", dynamicTurnThreshold)}°). Wysyłam beacon...")
                    sendPositionBeacon()
                    lastSentTime = System.currentTimeMillis()
                    lastSentBearing = currentBearing
                    _nextBeaconCountdown.value = computeSmartBeaconInterval(speedKmh)
                }
            }
        }

        delay(1000L) // Sprawdzaj warunki nadania co 1s
    }
    // null marks that no beacon is pending once transmission stops.
    _nextBeaconCountdown.value = null
}
