/*
 * Builds the Compose screens behind the bottom tabs, using state passed in by the caller and flows
 * collected directly from AprsManager and AprsSymbolManager. Every label goes through tr, which
 * reads the language from AprsManager.settings during composition, so a saved language change
 * shows on the next recomposition. The settings screen edits saveable draft copies and writes them
 * to SettingsManager only on SAVE. The station list and the map sort, filter and draw AprsStation
 * values, and pass callsigns back out through callbacks for focusing, messaging and alerts. The
 * map wraps an osmdroid MapView whose overlays are rebuilt on every update.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.media.RingtoneManager
import android.net.Uri
import android.view.MotionEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.neonCyan
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** The bottom navigation tabs, in the order MainActivity shows them. */
enum class AprsTab(val icon: ImageVector) {
    BEACON(Icons.AutoMirrored.Filled.Send),
    MAP(Icons.Filled.Place),
    STATIONS(Icons.AutoMirrored.Filled.List),
    MESSAGES(Icons.Filled.Email),
    SETTINGS(Icons.Filled.Settings)
}

/** The alert kinds a callsign can have; BRAK turns the others off. */
private val ALERT_TYPES = listOf("BRAK", "DZWONEK", "LED", "WIBRACJE", "OKNO")

/** Polish text, or the English one when the language setting is ENGLISH. */
private fun tr(pl: String, en: String) = if (AprsManager.settings.language == "ENGLISH") en else pl

/**
 * Creates a new SimpleDateFormat on each call because instances aren't thread-safe. It shows only
 * the clock time in the device's time zone, such as 14:03:27, with no date.
 */
private fun timeOf(millis: Long) = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(millis))

/**
 * Shared card wrapper: a cyan monospace title above the caller's column content, with vertical
 * spacing between cards.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(title, color = neonCyan, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(4.dp))
            content()
        }
    }
}

/**
 * Shows the station, fix, transmitter status and satellites. Every value except the satellite list
 * comes from the caller, so the screen holds no state beyond its scroll position and coroutine
 * scope.
 */
@Composable
fun BeaconScreen(
    locationModel: Location?,
    isRunning: Boolean,
    isConnected: Boolean,
    lastTxSuccess: String?,
    nextBeaconCountdown: Int?,
    onToggleService: () -> Unit,
    onManualBeacon: () -> Unit,
    settings: SettingsManager,
) {
    // This scope is tied to the composition, so a single-frame send launched in it is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Collected with lifecycle awareness, so updates pause while the UI is below STARTED.
    val satellites by AprsManager.satellites.collectAsStateWithLifecycle()
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Section(tr("Stacja", "Station")) {
            Text(settings.callsignWithSsid, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text(tr("Tryb: ", "Mode: ") + settings.beaconMode)
            if (settings.listenOnly) Text(tr("Tylko nasłuch", "Listen only"), color = MaterialTheme.colorScheme.error)
        }
        Section(tr("Pozycja", "Position")) {
            if (locationModel == null) {
                Text(tr("Oczekiwanie na GPS...", "Waiting for GPS..."))
            } else {
                // Locale.US keeps a dot as the decimal separator whatever the device language.
                Text("Lat: %.5f  Lon: %.5f".format(Locale.US, locationModel.latitude, locationModel.longitude), fontFamily = FontFamily.Monospace)
                Text(tr("Wysokość", "Altitude") + ": %.0f m".format(Locale.US, locationModel.altitude))
                // Location.speed is in m/s, so multiplying by 3.6 gives km/h: 10 m/s shows 36.0
                // km/h.
                Text(tr("Prędkość", "Speed") + ": %.1f km/h".format(Locale.US, locationModel.speed * 3.6f))
            }
        }
        Section(tr("Status", "Status")) {
            Text(if (isRunning) tr("Nadajnik: WŁĄCZONY", "Transmitter: ON") else tr("Nadajnik: WYŁĄCZONY", "Transmitter: OFF"))
            Text(if (isConnected) tr("Połączono z serwerem", "Connected to server") else tr("Brak połączenia", "Not connected"))
            Text(tr("Ostatni beacon: ", "Last beacon: ") + (lastTxSuccess ?: "—"))
            // Drawn only when the caller passes a countdown.
            if (nextBeaconCountdown != null) Text(tr("Następny beacon za: ", "Next beacon in: ") + "$nextBeaconCountdown s")
        }
        Button(onClick = onToggleService, modifier = Modifier.fillMaxWidth()) {
            Text(if (isRunning) tr("ZATRZYMAJ NADAJNIK", "STOP TRANSMITTER") else tr("URUCHOM NADAJNIK", "START TRANSMITTER"))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The manual beacon needs the transmitter running, while the single frame is enabled
            // only when it is stopped, so both buttons are never active together.
            OutlinedButton(onClick = onManualBeacon, enabled = isRunning, modifier = Modifier.weight(1f)) {
                Text(tr("WYŚLIJ BEACON", "SEND BEACON"))
            }
            OutlinedButton(onClick = { AprsManager.sendSingleFrameBeacon(scope) }, enabled = !isRunning, modifier = Modifier.weight(1f)) {
                Text(tr("POJEDYNCZA RAMKA", "SINGLE FRAME"))
            }
        }
        // The header shows satellites used in the fix over those visible, such as 7/12.
        Section(tr("Satelity", "Satellites") + " (${satellites.count { it.inUse }}/${satellites.size})") {
            satellites.forEach { sat ->
                Text(
                    "%-3s %-8s el %4.0f° az %4.0f° %4.1f dB %s".format(
                        Locale.US, sat.prn, sat.type, sat.elevation, sat.azimuth, sat.snr, if (sat.inUse) "FIX" else ""
                    ),
                    fontFamily = FontFamily.Monospace, fontSize = 12.sp,
                    color = if (sat.inUse) neonCyan else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Composes a message to a recipient and lists messages. The drafts are saveable, so they survive
 * configuration changes.
 */
@Composable
fun MessagesScreen(
    messages: List<AprsMessage>,
    onSendMessage: (String, String) -> Unit,
    myCallsign: String,
    preselectedCallsign: String?,
    onClearPreselected: () -> Unit,
) {
    var recipient by rememberSaveable { mutableStateOf("") }
    var text by rememberSaveable { mutableStateOf("") }
    // Keyed on the preselected callsign: it is copied into the recipient field and then cleared
    // through the callback, so it is used once. Because the key returns to null, the same callsign
    // can be preselected again later.
    LaunchedEffect(preselectedCallsign) {
        if (preselectedCallsign != null) {
            recipient = preselectedCallsign
            onClearPreselected()
        }
    }
    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        Text(tr("Twój znak: ", "Your callsign: ") + myCallsign, color = neonCyan, fontFamily = FontFamily.Monospace)
        OutlinedTextField(
            value = recipient, onValueChange = { recipient = it }, singleLine = true,
            label = { Text(tr("Odbiorca", "Recipient")) },
            modifier = Modifier.fillMaxWidth().testTag("message_recipient")
        )
        OutlinedTextField(
            value = text, onValueChange = { text = it },
            label = { Text(tr("Wiadomość", "Message")) },
            modifier = Modifier.fillMaxWidth().testTag("message_text")
        )
        Button(
            onClick = {
                if (recipient.isNotBlank() && text.isNotBlank()) {
                    onSendMessage(recipient.trim(), text.trim())
                    text = ""
                }
            },
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
        ) { Text(tr("WYŚLIJ", "SEND")) }
        LazyColumn {
            // asReversed is a reversed view, so the last element of the list appears at the top
            // without copying.
            items(messages.asReversed()) { msg ->
                Column(modifier = Modifier.padding(vertical = 4.dp)) {
                    Text("${msg.sender} → ${msg.recipient}  ${timeOf(msg.timestamp)}", fontSize = 12.sp, color = neonCyan)
                    Text(msg.text)
                }
                HorizontalDivider()
            }
        }
    }
}

/**
 * numeric only switches the keyboard type. Any text is accepted, and parsing happens when the
 * settings are saved.
 */
@Composable
private fun SettingField(label: String, value: String, onChange: (String) -> Unit, numeric: Boolean = false) {
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Chips compare options to the current value by string equality, so a value not in options leaves
 * no chip selected.
 */
@Composable
private fun SettingChoice(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Text(label)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = selected == option, onClick = { onSelect(option) }, label = { Text(option) })
        }
    }
}

/**
 * Edits settings through draft state seeded from SettingsManager, and shows the in-memory event
 * log and the stored log file text.
 */
@Composable
fun SettingsAndLogsScreen(
    settings: SettingsManager,
    memoryLogs: List<AprsLogEvent>,
    onClearLogs: () -> Unit,
    onSaveSettings: () -> Unit,
    storedFileLogs: String,
    onLoadFileLogs: () -> Unit,
) {
    // The drafts are rememberSaveable, so unsaved edits survive rotation. They are seeded only on
    // first composition and don't follow later changes made to settings elsewhere.
    var callsign by rememberSaveable { mutableStateOf(settings.callsign) }
    var ssid by rememberSaveable { mutableStateOf(settings.ssid) }
    var customPasscode by rememberSaveable { mutableStateOf(settings.customPasscodeEnabled) }
    var passcode by rememberSaveable { mutableStateOf(if (settings.customPasscodeEnabled) settings.passcode else "") }
    var server by rememberSaveable { mutableStateOf(settings.server) }
    var port by rememberSaveable { mutableStateOf(settings.port.toString()) }
    var filterRange by rememberSaveable { mutableStateOf(settings.filterRange.toString()) }
    var beaconMode by rememberSaveable { mutableStateOf(settings.beaconMode) }
    var updateInterval by rememberSaveable { mutableStateOf(settings.updateInterval.toString()) }
    var beaconDistance by rememberSaveable { mutableStateOf(settings.beaconDistance.toString()) }
    var sbLowSpeed by rememberSaveable { mutableStateOf(settings.sbLowSpeed.toString()) }
    var sbHighSpeed by rememberSaveable { mutableStateOf(settings.sbHighSpeed.toString()) }
    var sbSlowRate by rememberSaveable { mutableStateOf(settings.sbSlowRate.toString()) }
    var sbFastRate by rememberSaveable { mutableStateOf(settings.sbFastRate.toString()) }
    var sbMinTurnAngle by rememberSaveable { mutableStateOf(settings.sbMinTurnAngle.toString()) }
    var sbTurnSlope by rememberSaveable { mutableStateOf(settings.sbTurnSlope.toString()) }
    var sbMinTurnTime by rememberSaveable { mutableStateOf(settings.sbMinTurnTime.toString()) }
    var iconTable by rememberSaveable { mutableStateOf(settings.iconTable) }
    var iconSymbol by rememberSaveable { mutableStateOf(settings.iconSymbol) }
    var comment by rememberSaveable { mutableStateOf(settings.comment) }
    var sendAltitude by rememberSaveable { mutableStateOf(settings.sendAltitude) }
    var sendSpeedCourse by rememberSaveable { mutableStateOf(settings.sendSpeedCourse) }
    var listenOnly by rememberSaveable { mutableStateOf(settings.listenOnly) }
    var language by rememberSaveable { mutableStateOf(settings.language) }
    var keepScreenOn by rememberSaveable { mutableStateOf(settings.keepScreenOn) }
    var notifications by rememberSaveable { mutableStateOf(settings.globalNotificationsEnabled) }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Section(tr("Stacja", "Station")) {
            SettingField(tr("Znak", "Callsign"), callsign, { callsign = it })
            SettingField("SSID", ssid, { ssid = it })
            SettingSwitch(tr("Własny passcode", "Custom passcode"), customPasscode) { customPasscode = it }
            if (customPasscode) SettingField("Passcode", passcode, { passcode = it }, numeric = true)
            SettingField(tr("Serwer", "Server"), server, { server = it })
            SettingField("Port", port, { port = it }, numeric = true)
            SettingField(tr("Zasięg filtra (km)", "Filter range (km)"), filterRange, { filterRange = it }, numeric = true)
        }
        Section("Beacon") {
            SettingChoice(tr("Tryb", "Mode"), listOf("SmartBeaconing", "FIXED"), beaconMode) { beaconMode = it }
            SettingField(tr("Interwał (s)", "Interval (s)"), updateInterval, { updateInterval = it }, numeric = true)
            SettingField(tr("Dystans (km)", "Distance (km)"), beaconDistance, { beaconDistance = it }, numeric = true)
            SettingField("SB low speed (km/h)", sbLowSpeed, { sbLowSpeed = it }, numeric = true)
            SettingField("SB high speed (km/h)", sbHighSpeed, { sbHighSpeed = it }, numeric = true)
            SettingField("SB slow rate (s)", sbSlowRate, { sbSlowRate = it }, numeric = true)
            SettingField("SB fast rate (s)", sbFastRate, { sbFastRate = it }, numeric = true)
            SettingField("SB min turn angle (°)", sbMinTurnAngle, { sbMinTurnAngle = it }, numeric = true)
            SettingField("SB turn slope", sbTurnSlope, { sbTurnSlope = it }, numeric = true)
            SettingField("SB min turn time (s)", sbMinTurnTime, { sbMinTurnTime = it }, numeric = true)
            // take(1) keeps at most one character, since the symbol table and code are single
            // characters in the position payload.
            SettingField(tr("Tablica symbolu", "Symbol table"), iconTable, { iconTable = it.take(1) })
            SettingField(tr("Symbol", "Symbol code"), iconSymbol, { iconSymbol = it.take(1) })
            SettingField(tr("Komentarz", "Comment"), comment, { comment = it })
            SettingSwitch(tr("Wysyłaj wysokość", "Send altitude"), sendAltitude) { sendAltitude = it }
            SettingSwitch(tr("Wysyłaj kurs i prędkość", "Send course and speed"), sendSpeedCourse) { sendSpeedCourse = it }
            SettingSwitch(tr("Tylko nasłuch", "Listen only"), listenOnly) { listenOnly = it }
        }
        Section(tr("Aplikacja", "App")) {
            SettingChoice(tr("Język", "Language"), listOf("POLSKI", "ENGLISH"), language) { language = it }
            SettingSwitch(tr("Nie wygaszaj ekranu", "Keep screen on"), keepScreenOn) { keepScreenOn = it }
            SettingSwitch(tr("Alerty stacji", "Station alerts"), notifications) { notifications = it }
        }
        // Writes every draft back before calling onSaveSettings, so the callback sees the new
        // values. A numeric draft that fails to parse leaves the stored value unchanged: a port of
        // "80a" keeps the old port. The distance also accepts a comma, so "2,5" saves 2.5. An
        // empty symbol table or code is not saved. The callsign is trimmed and upper-cased with a
        // fixed locale.
        Button(
            onClick = {
                settings.callsign = callsign.trim().uppercase(Locale.US)
                settings.ssid = ssid.trim()
                settings.customPasscodeEnabled = customPasscode
                settings.passcode = passcode.trim()
                settings.server = server.trim()
                port.toIntOrNull()?.let { settings.port = it }
                filterRange.toIntOrNull()?.let { settings.filterRange = it }
                settings.beaconMode = beaconMode
                updateInterval.toIntOrNull()?.let { settings.updateInterval = it }
                beaconDistance.replace(',', '.').toFloatOrNull()?.let { settings.beaconDistance = it }
                sbLowSpeed.toIntOrNull()?.let { settings.sbLowSpeed = it }
                sbHighSpeed.toIntOrNull()?.let { settings.sbHighSpeed = it }
                sbSlowRate.toIntOrNull()?.let { settings.sbSlowRate = it }
                sbFastRate.toIntOrNull()?.let { settings.sbFastRate = it }
                sbMinTurnAngle.toIntOrNull()?.let { settings.sbMinTurnAngle = it }
                sbTurnSlope.toIntOrNull()?.let { settings.sbTurnSlope = it }
                sbMinTurnTime.toIntOrNull()?.let { settings.sbMinTurnTime = it }
                if (iconTable.isNotEmpty()) settings.iconTable = iconTable
                if (iconSymbol.isNotEmpty()) settings.iconSymbol = iconSymbol
                settings.comment = comment
                settings.sendAltitude = sendAltitude
                settings.sendSpeedCourse = sendSpeedCourse
                settings.listenOnly = listenOnly
                settings.language = language
                settings.keepScreenOn = keepScreenOn
                settings.globalNotificationsEnabled = notifications
                onSaveSettings()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(tr("ZAPISZ", "SAVE")) }

        // Entries print in the order of the given list, each as time, [type] and message.
        Section(tr("Zdarzenia", "Events")) {
            memoryLogs.forEach { event ->
                Text("${timeOf(event.timestamp)} [${event.type}] ${event.message}", fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        }
        // The file text is whatever the caller last loaded. RELOAD asks for a fresh read, and
        // RESET calls onClearLogs.
        Section(tr("Plik logów", "Log file")) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onLoadFileLogs) { Text(tr("WCZYTAJ", "RELOAD")) }
                Button(onClick = onClearLogs) { Text("RESET", fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
            }
            Text(storedFileLogs, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.testTag("file_logs"))
        }
    }
}

/**
 * Returns the straight-line distance from the fix in km. Location.distanceBetween writes metres
 * into result[0], so 12500 m gives 12.5. Returns null when there is no fix.
 */
private fun distanceKm(from: Location?, station: AprsStation): Float? {
    if (from == null) return null
    val result = FloatArray(1)
    Location.distanceBetween(from.latitude, from.longitude, station.latitude, station.longitude, result)
    return result[0] / 1000f
}

private fun ageText(timestamp: Long): String {
    // Integer division truncates: 59 s shows "59s", 125 s shows "2 min", and 7300 s shows "2 h".
    val seconds = (System.currentTimeMillis() - timestamp) / 1000
    return when {
        seconds < 60 -> "${seconds}s"
        seconds < 3600 -> "${seconds / 60} min"
        else -> "${seconds / 3600} h"
    } + tr(" temu", " ago")
}

/**
 * Values keep APRS units: wind in mph, temperature in °F, pressure in tenths of hPa (10132 shows
 * 1013.2 hPa) and rain in hundredths of an inch (25 shows 0.25 in). Missing fields are left out,
 * not shown as blanks.
 */
private fun weatherText(w: WeatherData): String = listOfNotNull(
    w.windDirection?.let { tr("wiatr", "wind") + " $it°" },
    w.windSpeed?.let { "$it mph" },
    w.windGust?.let { tr("porywy", "gusts") + " $it mph" },
    w.temperature?.let { "$it°F" },
    w.humidity?.let { tr("wilg.", "hum.") + " $it%" },
    w.pressure?.let { "%.1f hPa".format(Locale.US, it / 10.0) },
    w.rain1h?.let { tr("deszcz 1h", "rain 1h") + " %.2f in".format(Locale.US, it / 100.0) },
    w.rain24h?.let { tr("deszcz 24h", "rain 24h") + " %.2f in".format(Locale.US, it / 100.0) },
).joinToString(" · ")

/**
 * Lists stations sorted by the chosen key, with actions on each row, and opens the alerts dialog
 * for one callsign at a time.
 */
@Composable
fun StationsScreen(
    stations: List<AprsStation>,
    currentLocation: Location?,
    sortBy: String,
    onSortChange: (String) -> Unit,
    onFocusStation: (AprsStation) -> Unit,
    onNavigateToMessage: (String) -> Unit,
) {
    // Read here and passed down to each row, so a change in tracked callsigns or in symbol loading
    // recomposes the list.
    val tracked by AprsManager.trackedCallsigns.collectAsStateWithLifecycle()
    val symbolsLoaded by AprsSymbolManager.isLoaded.collectAsStateWithLifecycle()
    var alertsFor by remember { mutableStateOf<String?>(null) }
    // The sort keys are the Polish chip labels themselves, and any other value falls back to
    // newest first. Without a fix every distance becomes MAX_VALUE, and the stable sort then keeps
    // the input order.
    val sorted = when (sortBy) {
        "DYSTANS" -> stations.sortedBy { distanceKm(currentLocation, it) ?: Float.MAX_VALUE }
        "ZNAK" -> stations.sortedBy { it.callsign }
        else -> stations.sortedByDescending { it.timestamp }
    }
    Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
        SettingChoice(tr("Sortuj", "Sort") + " (${stations.size})", listOf("CZAS", "DYSTANS", "ZNAK"), sortBy, onSortChange)
        LazyColumn(modifier = Modifier.testTag("stations_list")) {
            // Rows are keyed by callsign, which LazyColumn requires to be unique within the list.
            // The key also keeps each row's state attached to the same station when the order
            // changes.
            items(sorted, key = { it.callsign }) { station ->
                StationRow(
                    station, distanceKm(currentLocation, station), station.callsign in tracked, symbolsLoaded,
                    onFocus = { onFocusStation(station) },
                    onMessage = { onNavigateToMessage(station.callsign) },
                    onAlerts = { alertsFor = station.callsign },
                )
                HorizontalDivider()
            }
        }
    }
    // The dialog is composed while alertsFor holds a callsign. Dismissing resets it to null, which
    // removes the dialog.
    alertsFor?.let { AlertsDialog(it, onDismiss = { alertsFor = null }) }
}

/**
 * One station row: symbol, callsign and four actions, then comment, age, distance, course and
 * speed, weather and decoded telemetry.
 */
@Composable
private fun StationRow(
    station: AprsStation,
    distance: Float?,
    isTracked: Boolean,
    symbolsLoaded: Boolean,
    onFocus: () -> Unit,
    onMessage: () -> Unit,
    onAlerts: () -> Unit,
) {
    // Remembered per symbol and load state, so the bitmap is looked up again once symbols finish
    // loading. Until then, or when no bitmap exists, the symbol text is shown.
    val icon = remember(station.symbol, symbolsLoaded) {
        if (symbolsLoaded) AprsSymbolManager.getSymbolBitmap(station.symbol) else null
    }
    Column(modifier = Modifier.padding(vertical = 4.dp).testTag("station_${station.callsign}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.width(32.dp), contentAlignment = Alignment.Center) {
                if (icon != null) {
                    Image(icon.asImageBitmap(), contentDescription = station.symbol, modifier = Modifier.size(24.dp))
                } else {
                    Text(station.symbol, fontFamily = FontFamily.Monospace)
                }
            }
            Text(station.callsign, fontWeight = FontWeight.Bold, color = neonCyan, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
            IconButton(onClick = onFocus, modifier = Modifier.testTag("station_map_${station.callsign}")) {
                Icon(Icons.Filled.Place, contentDescription = tr("Pokaż na mapie", "Show on map"))
            }
            IconButton(onClick = onMessage, modifier = Modifier.testTag("station_msg_${station.callsign}")) {
                Icon(Icons.Filled.Email, contentDescription = tr("Wiadomość", "Message"))
            }
            // Tracking is toggled directly on AprsManager, and the heart icon follows through the
            // collected tracked set.
            IconButton(onClick = { AprsManager.toggleTrackedCallsign(station.callsign) }, modifier = Modifier.testTag("station_track_${station.callsign}")) {
                Icon(if (isTracked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = tr("Śledź", "Track"))
            }
            IconButton(onClick = onAlerts, modifier = Modifier.testTag("station_alerts_${station.callsign}")) {
                Icon(Icons.Filled.Notifications, contentDescription = tr("Alerty", "Alerts"))
            }
        }
        if (station.comment.isNotEmpty()) Text(station.comment, fontSize = 12.sp)
        Text(
            listOfNotNull(
                ageText(station.timestamp),
                distance?.let { "%.1f km".format(Locale.US, it) },
                station.course?.let { tr("kurs", "course") + " $it°" },
                station.speedKnots?.let { "%.0f km/h".format(Locale.US, it * 1.852) },
            ).joinToString(" · "),
            fontSize = 12.sp
        )
        station.weather?.let { Text(weatherText(it), fontSize = 12.sp) }
        // Null decoded values print as '-', and the bits are appended in brackets only when
        // present.
        station.telemetryDecodedVals?.let { values ->
            Text(
                tr("Telemetria", "Telemetry") + " #${station.telemetrySeq}: " +
                    values.joinToString(", ") { v -> v?.let { "%.1f".format(Locale.US, it) } ?: "-" } +
                    (station.telemetryBits?.let { " [$it]" } ?: ""),
                fontSize = 12.sp
            )
        }
    }
}

/** Chooses the alerts and the ringtone of one callsign, stored through SettingsManager on OK. */
@Composable
private fun AlertsDialog(callsign: String, onDismiss: () -> Unit) {
    val settings = AprsManager.settings
    var chosen by remember { mutableStateOf(settings.getNotificationsForCallsign(callsign)) }
    var ringtone by remember { mutableStateOf(settings.getNotificationRingtoneForCallsign(callsign)) }
    // Only RESULT_OK changes the ringtone. A null picked URI stores an empty string, which the
    // button shows as the default.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            @Suppress("DEPRECATION")
            val uri = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            ringtone = uri?.toString() ?: ""
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Alerty: ", "Alerts: ") + callsign) },
        text = {
            Column {
                ALERT_TYPES.forEach { type ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Checking a box adds its type and unchecking removes it. BRAK is stored
                        // like any other type here.
                        Checkbox(
                            checked = type in chosen,
                            onCheckedChange = { on -> chosen = if (on) chosen + type else chosen - type },
                            modifier = Modifier.testTag("alert_$type")
                        )
                        Text(type)
                    }
                }
                // The current ringtone is passed as the existing URI so the picker opens with it
                // selected; an empty value passes null instead.
                TextButton(onClick = {
                    picker.launch(
                        Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone.takeIf { it.isNotEmpty() }?.let(Uri::parse))
                    )
                }) { Text(tr("Dźwięk: ", "Sound: ") + ringtone.ifEmpty { tr("domyślny", "default") }) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                settings.setNotificationsForCallsign(callsign, chosen)
                settings.setNotificationRingtoneForCallsign(callsign, ringtone)
                onDismiss()
            }) { Text("OK", color = neonCyan, fontFamily = FontFamily.Monospace) }
        },
        dismissButton = { },
    )
}

/**
 * Shows your own track, your own position and the station markers on an osmdroid map, with a
 * favourites filter and a bar for the last tapped station.
 */
@Composable
fun MapScreen(
    currentLoc: Location?,
    stations: List<AprsStation>,
    settings: SettingsManager,
    activeStation: GeoPoint?,
    showFavoritesOnly: Boolean,
    onToggleFavorites: (Boolean) -> Unit,
    onClearFocus: () -> Unit,
    onFocusStation: (GeoPoint) -> Unit,
    onNavigateToMessage: (String) -> Unit,
) {
    val ownTxPoints by AprsManager.ownTxPoints.collectAsStateWithLifecycle()
    val tracked by AprsManager.trackedCallsigns.collectAsStateWithLifecycle()
    val symbolsLoaded by AprsSymbolManager.isLoaded.collectAsStateWithLifecycle()
    var selected by remember { mutableStateOf<AprsStation?>(null) }
    // The touch listener is created once in factory. Reading onClearFocus through updated state
    // makes it call the latest callback, not the one from the first composition.
    val clearFocus by rememberUpdatedState(onClearFocus)
    // With the switch on, only tracked callsigns are drawn.
    val shown = if (showFavoritesOnly) stations.filter { it.callsign in tracked } else stations

    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 12.dp)) {
            Text(settings.callsignWithSsid, color = neonCyan, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
            Text(tr("Tylko ulubione", "Favourites only"))
            Switch(checked = showFavoritesOnly, onCheckedChange = onToggleFavorites, modifier = Modifier.testTag("favorites_switch"))
        }
        // factory runs once per view instance. The global osmdroid configuration is set before the
        // MapView is built, so the map uses the package name as user agent and a tile cache under
        // cacheDir. update runs after each recomposition that reads changed state. It clears every
        // overlay and rebuilds them, so no marker from an earlier pass survives.
        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            factory = { context ->
                Configuration.getInstance().apply {
                    userAgentValue = context.packageName
                    osmdroidBasePath = File(context.cacheDir, "osmdroid")
                    osmdroidTileCache = File(osmdroidBasePath, "tiles")
                }
                MapView(context).apply {
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    controller.setZoom(10.0)
                    // The starting zoom is 10. Without a fix, fixed fallback coordinates are used.
                    val start = currentLoc?.let { GeoPoint(it.latitude, it.longitude) } ?: GeoPoint(52.1, 19.2)
                    // Each update also re-centres on activeStation, so the map stays on a focused
                    // station until a drag clears focus through the listener below.
                    controller.setCenter(activeStation ?: start)
                    // Moving the map by hand leaves the focused station.
                    setOnTouchListener { _, event ->
                        if (event.action == MotionEvent.ACTION_MOVE) clearFocus()
                        // Returning false leaves the event to the MapView, so panning and zooming
                        // still work.
                        false
                    }
                }
            },
            update = { map ->
                map.overlays.clear()
                if (ownTxPoints.size > 1) {
                    // A track is drawn only with at least two points. Each pair is read as
                    // (latitude, longitude).
                    map.overlays.add(Polyline(map).apply { setPoints(ownTxPoints.map { GeoPoint(it.first, it.second) }) })
                }
                currentLoc?.let { loc ->
                    map.overlays.add(Marker(map).apply {
                        position = GeoPoint(loc.latitude, loc.longitude)
                        title = settings.callsignWithSsid
                    })
                }
                shown.forEach { station ->
                    map.overlays.add(Marker(map).apply {
                        position = GeoPoint(station.latitude, station.longitude)
                        title = station.callsign
                        snippet = station.comment
                        // The centre anchor puts the middle of the symbol on the position.
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        // When symbols aren't loaded, or there is no bitmap for this symbol, the
                        // marker keeps osmdroid's default icon.
                        if (symbolsLoaded) {
                            AprsSymbolManager.getSymbolBitmap(station.symbol)?.let {
                                icon = BitmapDrawable(map.resources, it)
                            }
                        }
                        // A tap records the station for the bottom bar and focuses the map on it.
                        // Returning true marks the click handled, so the marker's default click
                        // handling is skipped.
                        setOnMarkerClickListener { marker, _ ->
                            selected = station
                            onFocusStation(marker.position)
                            true
                        }
                    })
                }
                activeStation?.let { map.controller.setCenter(it) }
                map.invalidate()
            }
        )
        // The bar shows the station as it was captured at tap time. It stays until another marker
        // is tapped or the screen leaves composition.
        selected?.let { station ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(12.dp)) {
                Text("${station.callsign} ${station.comment}", modifier = Modifier.weight(1f))
                Button(onClick = { onNavigateToMessage(station.callsign) }) { Text(tr("WIADOMOŚĆ", "MESSAGE")) }
            }
        }
    }
}
