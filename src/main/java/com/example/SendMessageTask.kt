/*
 * Sends an APRS text message through sendRawLine, logs it, and on success appends it to the shared
 * message list as outgoing. The recipient is uppercased with Locale.US in both the packet and the
 * stored copy, so the device language cannot change its letters and the list matches the packet.
 */
package com.example

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AprsManager.sendMessageTask(recipient: String, text: String) {
    // Pole odbiorcy dopełniamy spacjami do 9 znaków
    val receiverPadded = String.format(Locale.US, "%-9s", recipient.uppercase(Locale.US))
    // For example, "sp5abc" becomes "SP5ABC   " between the colons. %-9s does not cut
    // names longer than nine characters.
    val packet = "${settings.callsignWithSsid}>APRS,TCPIP*::${receiverPadded}:${text}"

    try {
        sendRawLine(packet)
        logEvent("TX", "Wysłano wiadomość do $recipient: $text")

        // Reached only if sendRawLine did not throw, so a failed send is never listed.
        val newMsg = AprsMessage(
            sender = settings.callsignWithSsid,
            recipient = recipient.uppercase(Locale.US),
            text = text,
            isIncoming = false
        )
        withContext(Dispatchers.Main) {
            // Assigns a new list instead of changing the old one, so observers see the
            // update.
            _messages.value = _messages.value + newMsg
        }
    } catch (e: Exception) {
        // A failed send is only logged; the exception is not rethrown to the caller.
        logEvent("ERROR", "Błąd wysyłania wiadomości: ${e.message}")
    }
}
