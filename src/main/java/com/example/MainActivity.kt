/*
 * Hosts the APRS app's single screen. It starts the AprsManager singleton, asks for the location
 * and notification permissions, and draws a Compose scaffold whose bottom bar switches between
 * AprsTab screens. Live data comes from AprsManager StateFlows, collected with lifecycle awareness
 * and passed down to whichever screen is showing. Screens talk to each other through shared state
 * held here: a focused map coordinate and a preselected chat callsign are set by one tab's
 * callback just before it changes currentTab. A pending flag ties the permission check to the
 * launcher callback, so only one request is out at a time.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.MyApplicationTheme
import org.osmdroid.util.GeoPoint
import java.util.Locale

/**
 * Owns the permission launcher and the pending flag that go with it; everything else lives in the
 * composition set up in onCreate.
 */
class MainActivity : ComponentActivity() {

    /**
     * This launcher is registered as a property initializer so that registration happens before
     * the activity is started. The callback treats location as granted if either fine or coarse
     * access was allowed. A permission missing from the result was not asked for, so its current
     * grant counts.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            permissionRequestPending = false
            // For example, if only POST_NOTIFICATIONS was missing, the result holds just that key,
            // so this falls back to checkSelfPermission and comes out true when fine location was
            // granted earlier.
            val fineLocation = permissions[Manifest.permission.ACCESS_FINE_LOCATION]
                ?: (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            val coarseLocation = permissions[Manifest.permission.ACCESS_COARSE_LOCATION]
                ?: (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            val notifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions[Manifest.permission.POST_NOTIFICATIONS] ?: false
            } else {
                true
            }

            // Either grant is enough, so a coarse-only answer still starts tracking, and any
            // answer that leaves location granted calls startLocationTracking again.
            if (fineLocation || coarseLocation) {
                AprsManager.logEvent("INFO", "Uprawnienia lokalizacji przyznane.")
                AprsManager.startLocationTracking()
            } else {
                // Nothing asks again here; because the pending flag is already cleared, the next
                // checkAndRequestPermissions call can show the prompt again.
                Toast
                    .makeText(
                        this,
                        "Wymagane uprawnienia lokalizacji!",
                        Toast.LENGTH_LONG,
                    ).show()
                AprsManager.logEvent(
                    "ERROR",
                    "Brak uprawnień GPS! Pozycja nie może zostać wysłana.",
                )
            }
        }

    /**
     * AprsManager is initialised before the permission request, whose callback logs through it,
     * and before setContent, whose composables collect its flows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Inicjalizacja Singletona
        AprsManager.init(this)

        // Proaktywne pytanie o uprawnienia przy pierwszym wejściu na ekran
        checkAndRequestPermissions()

        setContent {
            MyApplicationTheme {
                // This scope belongs to the composition, so beacons and messages launched through
                // it are cancelled when the composition is disposed.
                val scope = rememberCoroutineScope()
                // One SettingsManager is kept for the whole composition and shared by every
                // screen, so onSaveSettings reads the same object the settings screen edited.
                val prefs = remember { SettingsManager(this@MainActivity) }

                // Copied from prefs once and refreshed only by onSaveSettings; isEng matches the
                // exact string "ENGLISH", and any other value gives the Polish labels.
                var currentLang by remember { mutableStateOf(prefs.language) }
                val isEng = currentLang == "ENGLISH"
                // Saved across configuration changes, unlike currentLang, which is simply reread
                // from prefs when the activity is recreated.
                var currentTab by rememberSaveable { mutableStateOf(AprsTab.BEACON) }

                var stationSortMode by rememberSaveable { mutableStateOf("CZAS") }
                // Set by the map and station callbacks just before switching to MESSAGES;
                // MessagesScreen clears it through onClearPreselected once it has used it.
                var targetChatCallsign by rememberSaveable { mutableStateOf<String?>(null) }

                // Reagowanie na stany ze StateFlow
                val isRunning by AprsManager.isTransmitterRunning.collectAsStateWithLifecycle()
                // collectAsStateWithLifecycle stops collecting while the activity is below STARTED
                // and picks up the latest value when it returns.
                val isConnected by AprsManager.isConnected.collectAsStateWithLifecycle()
                val lastTxSuccess by AprsManager.lastTxSuccess.collectAsStateWithLifecycle()
                val stations by AprsManager.activeStations.collectAsStateWithLifecycle()
                val messages by AprsManager.messages.collectAsStateWithLifecycle()
                val logs by AprsManager.logs.collectAsStateWithLifecycle()
                val locationModel by AprsManager.currentLocation.collectAsStateWithLifecycle()
                val countdown by AprsManager.nextBeaconCountdown.collectAsStateWithLifecycle()

                // Stays empty until the LaunchedEffect below loads the file, and is reloaded after
                // clearing or on request from the settings screen.
                var fileLogsContent by remember { mutableStateOf("") }
                // A GeoPoint kept with plain remember, so the map focus is lost when the activity
                // is recreated.
                var selectedCoordinateFromStation by remember { mutableStateOf<GeoPoint?>(null) }
                var showFavoritesOnly by rememberSaveable { mutableStateOf(false) }

                // Obsługa keepScreenOn
                var keepScreenOnVal by remember { mutableStateOf(prefs.keepScreenOn) }
                // Captured once so the effect and its onDispose act on the same window.
                val activityWindow = window
                // Keyed on the flag: when the value changes, onDispose clears FLAG_KEEP_SCREEN_ON
                // first and then the new block sets it again if needed, so the window always
                // matches keepScreenOnVal and the flag is dropped when the composition ends.
                DisposableEffect(keepScreenOnVal) {
                    if (keepScreenOnVal) {
                        activityWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        activityWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                    onDispose {
                        activityWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }

                // Ładowanie logów z pliku przy starcie
                LaunchedEffect(Unit) {
                    // Runs once each time the composition is created, so after onCreate it is a
                    // second permission check; if onCreate's request is still open, the pending
                    // flag makes this call do nothing.
                    fileLogsContent = AprsManager.getLogFileContent()
                    // Sprawdź uprawnienia przy każdym wejściu na ekran
                    checkAndRequestPermissions()
                }

                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    bottomBar = {
                        NavigationBar(
                            modifier = Modifier.testTag("bottom_nav"),
                            containerColor = MaterialTheme.colorScheme.background,
                            tonalElevation = 0.dp,
                        ) {
                            // Tab order follows the enum's declaration order; Locale.US keeps tags
                            // locale-independent, giving for example "nav_tab_stations" for
                            // STATIONS.
                            AprsTab.values().forEach { tab ->
                                val label = when (tab) {
                                    // The Beacon and Text labels are the same in both languages;
                                    // the others switch on isEng.
                                    AprsTab.BEACON -> "Beacon"
                                    AprsTab.MAP -> if (isEng) "Map" else "Mapa"
                                    AprsTab.STATIONS -> if (isEng) "Stations" else "Stacje"
                                    AprsTab.MESSAGES -> "Text"
                                    AprsTab.SETTINGS -> if (isEng) "Settings" else "Opcje"
                                }

                                NavigationBarItem(
                                    selected = currentTab == tab,
                                    onClick = { currentTab = tab },
                                    icon = { Icon(tab.icon, contentDescription = label) },
                                    label = { Text(label, style = MaterialTheme.typography.labelSmall) },
                                    modifier = Modifier.testTag("nav_tab_${tab.name.lowercase(Locale.US)}"),
                                    colors = NavigationBarItemDefaults.colors(
                                        selectedIconColor = MaterialTheme.colorScheme.primary,
                                        selectedTextColor = MaterialTheme.colorScheme.primary,
                                        indicatorColor = MaterialTheme.colorScheme.surfaceVariant,
                                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    ),
                                )
                            }
                        }
                    },
                ) { paddingValues ->
                    Box(modifier = Modifier.padding(paddingValues)) {
                        // Only the selected screen is composed, so a screen's own remember state
                        // is dropped when the user leaves its tab.
                        when (currentTab) {
                            AprsTab.BEACON -> {
                                BeaconScreen(
                                    locationModel = locationModel,
                                    isRunning = isRunning,
                                    isConnected = isConnected,
                                    lastTxSuccess = lastTxSuccess,
                                    nextBeaconCountdown = countdown,
                                    onToggleService = {
                                        val serviceIntent = Intent(this@MainActivity, AprsBackgroundService::class.java)
                                        if (isRunning) {
                                            // The service is stopped and AprsManager is told
                                            // separately; isRunning updates only through
                                            // AprsManager's flow.
                                            this@MainActivity.stopService(serviceIntent)
                                            AprsManager.stopService()
                                        } else {
                                            // The check does not wait for an answer, so the
                                            // service is started even while the permission prompt
                                            // is on screen.
                                            checkAndRequestPermissions()
                                            // startForegroundService jest dostępne od API 26
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                // Android 8.0 and later need startForegroundService
                                                // for a service that goes foreground from here;
                                                // older versions use plain startService.
                                                this@MainActivity.startForegroundService(serviceIntent)
                                            } else {
                                                this@MainActivity.startService(serviceIntent)
                                            }
                                        }
                                    },
                                    onManualBeacon = {
                                        AprsManager.triggerManualBeacon(scope)
                                    },
                                    settings = prefs,
                                )
                            }

                            // Map focus comes either from here (onFocusStation) or from the
                            // stations tab, and onClearFocus resets it to null.
                            AprsTab.MAP -> {
                                MapScreen(
                                    currentLoc = locationModel,
                                    stations = stations,
                                    settings = prefs,
                                    activeStation = selectedCoordinateFromStation,
                                    showFavoritesOnly = showFavoritesOnly,
                                    onToggleFavorites = { showFavoritesOnly = it },
                                    onClearFocus = { selectedCoordinateFromStation = null },
                                    onFocusStation = { selectedCoordinateFromStation = it },
                                    onNavigateToMessage = { callsign ->
                                        targetChatCallsign = callsign
                                        currentTab = AprsTab.MESSAGES
                                    },
                                )
                            }

                            AprsTab.STATIONS -> {
                                // Picking a station turns its coordinates into a GeoPoint, which
                                // MapScreen then receives as activeStation after the switch to
                                // MAP.
                                StationsScreen(
                                    stations = stations,
                                    currentLocation = locationModel,
                                    sortBy = stationSortMode,
                                    onSortChange = { stationSortMode = it },
                                    onFocusStation = { station ->
                                        selectedCoordinateFromStation = GeoPoint(
                                            station.latitude,
                                            station.longitude,
                                        )
                                        currentTab = AprsTab.MAP
                                    },
                                    onNavigateToMessage = { callsign ->
                                        targetChatCallsign = callsign
                                        currentTab = AprsTab.MESSAGES
                                    },
                                )
                            }

                            AprsTab.MESSAGES -> {
                                // Sends go through the composition scope, so a send still running
                                // is cancelled if the composition is disposed.
                                MessagesScreen(
                                    messages = messages,
                                    onSendMessage = { target, text ->
                                        AprsManager.sendMessage(target, text, scope)
                                    },
                                    myCallsign = prefs.callsign,
                                    preselectedCallsign = targetChatCallsign,
                                    onClearPreselected = { targetChatCallsign = null },
                                )
                            }

                            AprsTab.SETTINGS -> {
                                // Clearing the file is followed by a reread, so the text shown
                                // matches what is on disk.
                                SettingsAndLogsScreen(
                                    settings = prefs,
                                    memoryLogs = logs,
                                    onClearLogs = {
                                        AprsManager.clearLogFile()
                                        fileLogsContent = AprsManager.getLogFileContent()
                                    },
                                    onSaveSettings = {
                                        currentLang = prefs.language
                                        val msg = if (prefs.language == "ENGLISH") {
                                            "Station settings saved successfully!"
                                        } else {
                                            "Zapisano ustawienia stacji!"
                                        }
                                        Toast.makeText(this@MainActivity, msg, Toast.LENGTH_SHORT).show()
                                        AprsManager.logEvent(
                                            "INFO",
                                            "Zmieniono konfigurację. Nowy znak: ${prefs.callsign}",
                                        )
                                        keepScreenOnVal = prefs.keepScreenOn
                                        AprsManager.triggerReconnect()
                                    },
                                    storedFileLogs = fileLogsContent,
                                    onLoadFileLogs = {
                                        fileLogsContent = AprsManager.getLogFileContent()
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /** True from a request's launch until its result, so that no second request overlaps it. */
    private var permissionRequestPending = false

    /**
     * Only permissions not yet granted are requested. When none are missing, or a request is still
     * waiting for its answer, repeated calls do nothing and show no prompt.
     */
    private fun checkAndRequestPermissions() {
        // Location permissions are always checked; POST_NOTIFICATIONS is only a runtime permission
        // on API 33 and later, so it is added only there.
        val required = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            required.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // For example, on API 33 with both location permissions granted but notifications not,
        // missing is just POST_NOTIFICATIONS, and the callback then fills in the location grants
        // from checkSelfPermission.
        val missing = required.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missing.isNotEmpty() && !permissionRequestPending) {
            permissionRequestPending = true
            // The flag is set before launching and cleared only in the launcher callback, so an
            // answer that never arrives blocks later requests.
            requestPermissionLauncher.launch(missing.toTypedArray())
        }
    }

    /**
     * onDestroy also runs on configuration changes, so tracking stops then unless the transmitter
     * is running; after the new activity is created, the launcher callback is what calls
     * startLocationTracking.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Zwolnij zasoby lokalizacji jeśli usługa tła nie jest uruchomiona
        if (!AprsManager.isTransmitterRunning.value) {
            // When the transmitter is running, tracking is left on, so position updates keep
            // flowing after the activity is gone.
            AprsManager.stopLocationTracking()
        }
    }
}
