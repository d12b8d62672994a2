/*
 * Keeps station settings in one private SharedPreferences file, each exposed as a property
 * delegated to pref. The default given to pref fixes both the stored type and the typed get or put
 * call used, so every key must keep one type. Derived values, the callsign with SSID and the
 * effective passcode, are worked out from stored ones on each read. Per-callsign alert sets and
 * ringtones share the file under prefixed keys.
 */
package com.example

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Every station setting, kept in the app's SharedPreferences. Each read goes to the preferences,
 * so a value saved on the Settings tab is what the loops read next.
 */
class SettingsManager(context: Context) {
    /**
     * Instances on one context share this named preferences object, so one instance's write is
     * seen by another's next read.
     */
    private val prefs = context.getSharedPreferences("aprs_settings", Context.MODE_PRIVATE)

    var callsign by pref("callsign", "N0CALL")
    var ssid by pref("ssid", "9")
    var customPasscodeEnabled by pref("custom_passcode_enabled", false)
    /**
     * Private so that reads go through passcode, which returns empty while customPasscodeEnabled
     * is off; a write through passcode is stored either way.
     */
    private var storedPasscode by pref("passcode", "")
    var server by pref("server", "rotate.aprs2.net")
    var port by pref("port", 14580)
    var filterRange by pref("filter_range", 50)
    var beaconMode by pref("beacon_mode", "SmartBeaconing")
    var updateInterval by pref("update_interval", 180)
    var beaconDistance by pref("beacon_distance", 2.0f)
    var sbLowSpeed by pref("sb_low_speed", 5)
    var sbHighSpeed by pref("sb_high_speed", 90)
    var sbSlowRate by pref("sb_slow_rate", 1800)
    var sbFastRate by pref("sb_fast_rate", 60)
    var sbMinTurnAngle by pref("sb_min_turn_angle", 10)
    var sbTurnSlope by pref("sb_turn_slope", 240)
    var sbMinTurnTime by pref("sb_min_turn_time", 15)
    var iconTable by pref("icon_table", "/")
    var iconSymbol by pref("icon_symbol", ">")
    var comment by pref("comment", "APRS Tracker Android")
    var sendAltitude by pref("send_altitude", true)
    var sendSpeedCourse by pref("send_speed_course", true)
    var listenOnly by pref("listen_only", false)
    var language by pref("language", "POLSKI")
    var keepScreenOn by pref("keep_screen_on", false)
    var globalNotificationsEnabled by pref("global_notifications", true)

    /** The callsign with "-SSID" appended when an SSID is set. */
    val callsignWithSsid: String
        get() = if (ssid.isBlank()) callsign else "$callsign-${ssid.trim()}"

    /** The custom passcode, empty while the custom passcode is off (one is generated then). */
    var passcode: String
        get() = if (customPasscodeEnabled) storedPasscode else ""
        set(value) { storedPasscode = value }

    /** The alerts chosen for a callsign: any of BRAK, DZWONEK, LED, WIBRACJE, OKNO. */
    fun getNotificationsForCallsign(callsign: String): Set<String> =
        prefs.getStringSet("alerts_$callsign", emptySet())!!.toSet()

    /**
     * apply() writes to disk in the background, but the in-memory set is already updated when it
     * returns, so an immediate get sees it.
     */
    fun setNotificationsForCallsign(callsign: String, alerts: Set<String>) =
        prefs.edit().putStringSet("alerts_$callsign", alerts).apply()

    /** The ringtone URI chosen for a callsign, empty for the default notification sound. */
    fun getNotificationRingtoneForCallsign(callsign: String): String =
        prefs.getString("ringtone_$callsign", "")!!

    fun setNotificationRingtoneForCallsign(callsign: String, uri: String) =
        prefs.edit().putString("ringtone_$callsign", uri).apply()

    @Suppress("UNCHECKED_CAST")
    private fun <T> pref(key: String, default: T) = object : ReadWriteProperty<Any?, T> {
        // The branch follows the default's type, not what the key holds; a key saved with another
        // type makes the typed getter throw ClassCastException.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
            is String -> prefs.getString(key, default)
            is Int -> prefs.getInt(key, default)
            is Float -> prefs.getFloat(key, default)
            else -> prefs.getBoolean(key, default as Boolean)
        } as T

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            val editor = prefs.edit()
            // Anything that is not a String, Int or Float goes to putBoolean, so these four are
            // the only types a pref property can hold.
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Float -> editor.putFloat(key, value)
                else -> editor.putBoolean(key, value as Boolean)
            }
            editor.apply()
        }
    }
}
