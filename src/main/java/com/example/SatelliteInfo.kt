package com.example

/**
 * One satellite as the Beacon tab shows it: prn zero-padded, type is the constellation name,
 * angles in degrees, snr as C/N0 in dB-Hz, inUse when it takes part in the fix.
 */
data class SatelliteInfo(
    val prn: String,
    val type: String,
    val azimuth: Float,
    val elevation: Float,
    val snr: Float,
    val inUse: Boolean
)
