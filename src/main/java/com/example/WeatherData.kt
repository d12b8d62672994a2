package com.example

import java.io.Serializable

/**
 * Weather carried by a weather-station position report, in the units APRS sends them.
 * A null field was missing from the report (or sent as dots/spaces).
 */
data class WeatherData(
    val windDirection: Int? = null,     // degrees
    val windSpeed: Int? = null,         // mph, sustained
    val windGust: Int? = null,          // mph, peak in the last 5 min
    val temperature: Int? = null,       // °F
    val rain1h: Int? = null,            // hundredths of an inch, last hour
    val rain24h: Int? = null,           // hundredths of an inch, last 24 h
    val rainSinceMidnight: Int? = null, // hundredths of an inch
    val humidity: Int? = null,          // %, "h00" is stored as 100
    val pressure: Int? = null           // tenths of hPa (mbar), e.g. 10132
) : Serializable
