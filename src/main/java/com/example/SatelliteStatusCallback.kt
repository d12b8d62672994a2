package com.example

import android.location.GnssStatus

/**
 * Callback zbierający dane o satelitach z prawdziwego modułu GNSS urządzenia.
 * Gdy satelity są widoczne, zatrzymuje symulację; gdy znikną, ponownie ją uruchamia.
 */
class SatelliteStatusCallback : GnssStatus.Callback() {
    override fun onSatelliteStatusChanged(status: GnssStatus) {
        val count = status.satelliteCount
        if (count > 0) {
            // Any report with satellites switches to real data and stops the simulation.
            AprsManager.useRealGnss = true
            AprsManager.gnssSimulationJob?.cancel()
            AprsManager.gnssSimulationJob = null

            val satList = mutableListOf<SatelliteInfo>()
            for (i in 0 until count) {
                val svid = status.getSvid(i)
                // mapowanie typu globalnego podsystemu GNSS
                val type = when (status.getConstellationType(i)) {
                    // Constellations not listed here are labeled GPS.
                    GnssStatus.CONSTELLATION_GPS -> "GPS"
                    GnssStatus.CONSTELLATION_GLONASS -> "GLONASS"
                    GnssStatus.CONSTELLATION_GALILEO -> "GALILEO"
                    GnssStatus.CONSTELLATION_BEIDOU -> "BEIDOU"
                    GnssStatus.CONSTELLATION_QZSS -> "QZSS"
                    GnssStatus.CONSTELLATION_SBAS -> "SBAS"
                    else -> "GPS"
                }
                // Zero-padded to two digits, e.g. 7 becomes "07".
                val prn = String.format("%02d", svid)
                val az = status.getAzimuthDegrees(i)
                val el = status.getElevationDegrees(i)
                // Stored as snr after being clamped to 0..99.
                val cn0 = status.getCn0DbHz(i)
                val inUse = status.usedInFix(i)

                satList.add(
                    SatelliteInfo(
                        prn = prn,
                        type = type,
                        azimuth = az,
                        elevation = el,
                        snr = cn0.coerceIn(0f, 99f),
                        inUse = inUse
                    )
                )
            }
            // Popraw kolejność (Najpierw aktywne w fixie, a potem po sile sygnału dB/Hz)
            AprsManager._satellites.value = satList.sortedWith(
                compareByDescending<SatelliteInfo> { it.inUse }.thenByDescending { it.snr }
            )
        } else {
            // Brak satelitów - wróć do symulacji
            if (AprsManager.useRealGnss) {
                // Restarts the simulation only on the switch from real data, so repeated empty
                // reports don't start it again.
                AprsManager.useRealGnss = false
                AprsManager.startAlternativeGnssSimulation()
            }
        }
    }
}
