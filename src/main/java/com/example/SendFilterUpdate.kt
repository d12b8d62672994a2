package com.example

import android.location.Location
import java.util.Locale

/**
 * Wysyła do serwera nową linię filtra APRS i loguje koordynaty, wokół których ją ustawiono.
 */
internal fun AprsManager.sendFilterUpdate(filterLine: String, loc: Location) {
    try {
        // The log line is written only after the send succeeds.
        sendRawLine(filterLine)
        // Locale.US keeps a dot as the decimal separator.
        logEvent("INFO", "Zaktualizowano filtr odbioru serwera na koordynaty: ${String.format(Locale.US, "%.4f, %.4f", loc.latitude, loc.longitude)}")
    } catch (e: Exception) {
        // Błędy wysyłania filtra są ignorowane
    }
}
