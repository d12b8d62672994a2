package com.example

import kotlinx.coroutines.delay

/**
 * Heartbeat wysyłający linię komentarza co 30s, aby podtrzymać sesję; przy błędzie wysyłania rozłącza.
 */
internal suspend fun AprsManager.keepAliveLoop() {
    while (_isConnected.value && _isTransmitterRunning.value) {
        // Waits first, so the first keepalive goes out 30 s after start and the loop condition is
        // rechecked only after each wait.
        delay(30000L)
        try {
            // Wysyłamy linię komentarza zaczynającą się od #
            sendRawLine("# keepalive")
        } catch (e: Exception) {
            logEvent("ERROR", "Utrata połączenia w tle (błąd keepalive), reasumpcja...")
            // Any send failure disconnects and ends the loop, with no retry.
            disconnect()
            break
        }
    }
}
