/*
 * Checks SettingsManager's derived values and its per-callsign alert settings, using the
 * Robolectric application context.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {
    @Test
    fun derivedSettingsAndPerCallsignAlerts() {
        val settings = SettingsManager(ApplicationProvider.getApplicationContext())
        settings.callsign = "SP5ABC"
        settings.ssid = "9"
        // Callsign and SSID are joined with a dash, and an empty SSID leaves the bare callsign.
        assertEquals("SP5ABC-9", settings.callsignWithSsid)
        settings.ssid = ""
        assertEquals("SP5ABC", settings.callsignWithSsid)

        settings.passcode = "12345"
        settings.customPasscodeEnabled = false
        // With the custom passcode turned off the getter gives an empty string, yet the stored
        // value is kept, as turning it back on shows.
        assertEquals("", settings.passcode)
        settings.customPasscodeEnabled = true
        assertEquals("12345", settings.passcode)

        settings.setNotificationsForCallsign("SP1AAA", setOf("OKNO", "LED"))
        settings.setNotificationRingtoneForCallsign("SP1AAA", "content://ring/1")
        assertEquals(setOf("OKNO", "LED"), settings.getNotificationsForCallsign("SP1AAA"))
        // A callsign with nothing stored gives an empty set and an empty ringtone string.
        assertEquals(emptySet<String>(), settings.getNotificationsForCallsign("SP2BBB"))
        assertEquals("", settings.getNotificationRingtoneForCallsign("SP2BBB"))
        // A second instance reads the same stored values.
        assertEquals("content://ring/1", SettingsManager(ApplicationProvider.getApplicationContext()).getNotificationRingtoneForCallsign("SP1AAA"))
    }
}
