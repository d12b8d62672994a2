/*
 * Carries one station report as an immutable Serializable value; position and symbol are required,
 * while course, speed, telemetry and weather stay null when absent.
 */
package com.example

import java.io.Serializable

/**
 * timestamp defaults to the construction time in epoch milliseconds, and copy() keeps that value
 * unless a new one is passed.
 */
data class AprsStation(
    val callsign: String,
    val latitude: Double,
    val longitude: Double,
    val symbol: String,
    val comment: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val course: Int? = null,
    val speedKnots: Double? = null,
    
    // Campos de telemetria T#
    val telemetrySeq: Int? = null,
    val telemetryRawVals: List<Int>? = null,
    val telemetryDecodedVals: List<Double?>? = null,
    val telemetryBits: String? = null,
    
    val weather: WeatherData? = null,
    val rawPacket: String = ""
) : Serializable
