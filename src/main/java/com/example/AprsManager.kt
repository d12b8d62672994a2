/*
 * Keeps the whole APRS client state in one singleton: location and satellite tracking, the server
 * connection, periodic position beacons, received stations with their alerts, and an event log. UI
 * code observes read-only StateFlows, each backed by an internal MutableStateFlow, so code
 * elsewhere in the module can also write them. init must run first, because it sets the lateinit
 * context, settings and location client that the other methods read. startService starts location
 * tracking, then launches the connection and beaconing coroutines in the caller's scope, and
 * stopService closes the socket and cancels both. Outgoing lines all pass through the synchronized
 * sendRawLine, while incoming position packets go through parseIncomingPacket into stationsMap and
 * then the activeStations list.
 */
package com.example

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A singleton, so every caller shares one connection, one set of flows and one set of location
 * listeners.
 */
object AprsManager {
    private const val TAG = "AprsManager"
    
    // State flows for UI observation
    internal val _isTransmitterRunning = MutableStateFlow(false)
    val isTransmitterRunning: StateFlow<Boolean> = _isTransmitterRunning.asStateFlow()
    
    internal val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()
    
    /**
     * Null until the first position line is written, then a text with local time and coordinates
     * to five decimals, such as 12:00:05 - Lat:52.22970 Lon:21.01220.
     */
    internal val _lastTxSuccess = MutableStateFlow<String?>(null)
    val lastTxSuccess: StateFlow<String?> = _lastTxSuccess.asStateFlow()
    
    internal val _activeStations = MutableStateFlow<List<AprsStation>>(emptyList())
    val activeStations: StateFlow<List<AprsStation>> = _activeStations.asStateFlow()
    
    /**
     * Holds the latest report per callsign, and a new packet from the same callsign replaces the
     * entry. It is concurrent because parseIncomingPacket writes it before switching to the main
     * dispatcher and reads it there.
     */
    internal val stationsMap = ConcurrentHashMap<String, AprsStation>()
    
    internal val _messages = MutableStateFlow<List<AprsMessage>>(emptyList())
    val messages: StateFlow<List<AprsMessage>> = _messages.asStateFlow()
    
    /**
     * Newest event first, capped at 100 entries by logEvent.
     */
    internal val _logs = MutableStateFlow<List<AprsLogEvent>>(emptyList())
    val logs: StateFlow<List<AprsLogEvent>> = _logs.asStateFlow()
    
    // Current Location Coordinates
    internal val _currentLocation = MutableStateFlow<Location?>(null)
    val currentLocation: StateFlow<Location?> = _currentLocation.asStateFlow()
    
    // History of our own transmitted coordinates
    private val _ownTxPoints = MutableStateFlow<List<Pair<Double, Double>>>(emptyList())
    val ownTxPoints: StateFlow<List<Pair<Double, Double>>> = _ownTxPoints.asStateFlow()
    
    // Tracked callsigns
    private val _trackedCallsigns = MutableStateFlow<Set<String>>(emptySet())
    val trackedCallsigns: StateFlow<Set<String>> = _trackedCallsigns.asStateFlow()
    
    /**
     * Builds a new set instead of changing the current one, because a StateFlow only emits when
     * the assigned value differs from the old one, and an in-place change would leave nothing to
     * compare against. Toggling the same callsign twice leaves the set as it was.
     */
    fun toggleTrackedCallsign(callsign: String) {
        val current = _trackedCallsigns.value.toMutableSet()
        if (current.contains(callsign)) {
            current.remove(callsign)
        } else {
            current.add(callsign)
        }
        _trackedCallsigns.value = current
    }

    /**
     * Null whenever beaconing is stopped, because stopService clears it.
     */
    internal val _nextBeaconCountdown = MutableStateFlow<Int?>(null)
    val nextBeaconCountdown: StateFlow<Int?> = _nextBeaconCountdown.asStateFlow()

    /**
     * Starts as a fixed list of twelve entries, eight with the last flag true and four with it
     * false. The flow holds that list until other code assigns a new one.
     */
    internal val _satellites = MutableStateFlow<List<SatelliteInfo>>(
        listOf(
            SatelliteInfo("02", "GPS", 65f, 25f, 34f, true),
            SatelliteInfo("12", "GPS", 115f, 40f, 24f, true),
            SatelliteInfo("14", "GPS", 230f, 15f, 15f, true),
            SatelliteInfo("25", "GPS", 140f, 55f, 20f, true),
            SatelliteInfo("26", "GLONASS", 200f, 50f, 17f, true),
            SatelliteInfo("29", "GLONASS", 170f, 70f, 13f, true),
            SatelliteInfo("31", "GPS", 215f, 30f, 10f, true),
            SatelliteInfo("32", "GPS", 245f, 10f, 18f, true),
            SatelliteInfo("04", "GPS", 310f, 20f, 4f, false),
            SatelliteInfo("05", "GPS", 85f, 12f, 3f, false),
            SatelliteInfo("06", "GPS", 340f, 35f, 5f, false),
            SatelliteInfo("18", "GPS", 160f, 8f, 2f, false)
        )
    )
    val satellites: StateFlow<List<SatelliteInfo>> = _satellites.asStateFlow()

    /**
     * Reset to false each time startGnssTracking runs.
     */
    internal var useRealGnss = false
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var locationCallback: LocationCallback? = null
    private var gnssStatusCallback: GnssStatus.Callback? = null
    private var legacyLocationListener: LocationListener? = null
    private var locationManager: LocationManager? = null
    internal var gnssSimulationJob: Job? = null
    
    /**
     * Null until recordTxPoint runs, which happens only after a position line was written.
     */
    internal var lastSentLat: Double? = null
    internal var lastSentLon: Double? = null

    /**
     * Volatile because the beaconing coroutine reads it on an IO thread while other threads may
     * write it. startBeaconing clears it before launching.
     */
    @Volatile
    internal var resetBeaconInterval = false

    /**
     * Owns the satellite simulation coroutine. It has its own Job and is never cancelled here, so
     * the simulation lives beyond any caller's scope until stopGnssTracking or a restart cancels
     * that job.
     */
    private val trackingScope = CoroutineScope(Dispatchers.Default + Job())
    
    /**
     * Set in init to the application context, so this long-lived object does not keep an activity
     * alive.
     */
    private lateinit var context: Context
    internal lateinit var settings: SettingsManager
    
    // Internal Network connection variables
    internal var socket: Socket? = null
    internal var writer: BufferedWriter? = null
    private var connectionJob: Job? = null
    private var beaconJob: Job? = null
    private const val CHANNEL_ID = "aprs_alerts"

    /**
     * Must run before any member that touches context, settings or fusedLocationClient, which are
     * lateinit and throw UninitializedPropertyAccessException if read earlier. Tracking starts
     * here automatically when either fine or coarse location is granted; otherwise a later
     * startLocationTracking call has to start it.
     */
    fun init(ctx: Context) {
        context = ctx.applicationContext
        settings = SettingsManager(context)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        createNotificationChannel()
        AprsSymbolManager.init(context)
        logEvent("INFO", "Zainicjalizowano system APRS. Znak: ${settings.callsignWithSsid}")
        
        // Auto start tracking if permissions allow
        val hasLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val hasCoarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (hasLocationPermission || hasCoarseLocationPermission) {
            startLocationTracking()
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android 8.0 (API 26). Creating a channel with an ID that
        // already exists updates its name and description rather than adding a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Zdarzenia APRS"
            val descriptionText = "Powiadomienia o nowych wiadomościach i statusie stacji"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showNotification(title: String, body: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)
            
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
    }

    // Controls
    fun startService(scope: CoroutineScope) {
        if (_isTransmitterRunning.value) return
        _isTransmitterRunning.value = true
        logEvent("INFO", "Uruchamianie nadajnika APRS...")
        
        // Always ensure tracking starts when transmitter starts
        startLocationTracking()
        
        // The connection launches before beaconing, both on Dispatchers.IO inside the caller's
        // scope, so cancelling that scope stops them too.
        startConnection(scope)
        startBeaconing(scope)
    }

    fun stopService() {
        if (!_isTransmitterRunning.value) return
        _isTransmitterRunning.value = false
        logEvent("INFO", "Zatrzymywanie nadajnika APRS...")
        
        // Disconnect runs first, so isConnected is false and the writer is gone before the jobs
        // are cancelled, and any later send throws instead of writing. Location tracking keeps
        // running; only stopLocationTracking stops it.
        disconnect()
        beaconJob?.cancel()
        beaconJob = null
        _nextBeaconCountdown.value = null
        connectionJob?.cancel()
        connectionJob = null
    }

    /**
     * Only closes the current socket and writer and does not cancel connectionJob, so the
     * connection coroutine keeps running. It does nothing while the transmitter is stopped.
     */
    fun triggerReconnect() {
        if (_isTransmitterRunning.value) {
            logEvent("INFO", "Zastosowano ustawienia. Reasumpcja połączenia z serwerem...")
            disconnect()
        }
    }
    
    fun startLocationTracking() {
        // A non-null callback means tracking has already started. The callback is assigned before
        // the request and cleared again if the request throws, so a later call (e.g. once the
        // permission is granted) tries again.
        if (locationCallback != null) return
        
        try {
            // Asks for high-accuracy updates about every 10 s, but accepts them as often as every
            // 5 s. Callbacks run on the main looper.
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L)
                .setMinUpdateIntervalMillis(5000L)
                .build()
                
            locationCallback = LocationTrackingCallback()
            
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback!!, Looper.getMainLooper())
            
            // Also grab last known location immediately
            fusedLocationClient.lastLocation.addOnSuccessListener { loc ->
                if (loc != null && _currentLocation.value == null) {
                    // Assigned only when no location is present yet, so a cached location that
                    // arrives late does not replace a newer one from LocationTrackingCallback.
                    _currentLocation.value = loc
                }
            }
            
            logEvent("INFO", "Urządzenie GPS podłączone i aktywne")
            
            // Runs inside the try, so the satellite listeners are registered only after the fused
            // request was accepted.
            startGnssTracking()
            
        } catch (e: Exception) {
            locationCallback = null
            logEvent("ERROR", "Błąd uruchamiania GPS: ${e.message}")
        }
    }

    fun stopLocationTracking() {
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        locationCallback = null
        stopGnssTracking()
    }

    /**
     * Each listener object is created only when null, so repeated starts reuse the same callback
     * and listener instead of creating new ones. With only coarse location granted, the GNSS and
     * GPS-provider registrations throw a SecurityException, which the catch below logs.
     */
    private fun startGnssTracking() {
        useRealGnss = false
        
        try {
            if (locationManager == null) {
                locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            }
            if (gnssStatusCallback == null) {
                gnssStatusCallback = SatelliteStatusCallback()
            }
            val gMgr = locationManager
            if (gMgr != null) {
                // Both the status callback and the GPS listener deliver on the main looper.
                gMgr.registerGnssStatusCallback(gnssStatusCallback!!, Handler(Looper.getMainLooper()))
            }
            
            // Also register a plain LocationListener on the GPS provider
            if (legacyLocationListener == null) {
                legacyLocationListener = CurrentLocationListener()
            }
            val gManager = locationManager
            if (gManager != null) {
                // GPS provider updates every second, with no minimum distance between them.
                gManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000L, // 1 second update interval
                    0f,    // no minimum distance
                    legacyLocationListener!!,
                    Looper.getMainLooper()
                )
            }
            
            logEvent("INFO", "Zarejestrowano sprzętowe pobieranie danych o satelitach z telefonu")
        } catch (e: Exception) {
            logEvent("ERROR", "Błąd rejestracji GNSS status: ${e.message}")
        }
        
        // Runs after the try/catch, so the simulation starts whether or not the hardware
        // registration worked, for example also when only coarse location is granted.
        startAlternativeGnssSimulation()
    }

    internal fun startAlternativeGnssSimulation() {
        // Cancels any earlier simulation first, so repeated starts through this function leave a
        // single running job.
        gnssSimulationJob?.cancel()
        gnssSimulationJob = trackingScope.launch {
            runAlternativeGnssSimulation()
        }
    }

    private fun stopGnssTracking() {
        // gnssStatusCallback is kept after unregistering, so the next start registers the same
        // instance again, while the GPS listener is nulled and recreated. Exceptions are swallowed
        // so the rest of the cleanup still runs.
        gnssStatusCallback?.let {
            try {
                locationManager?.unregisterGnssStatusCallback(it)
                logEvent("INFO", "Wyrejestrowano pobieranie danych o satelitach z telefonu")
            } catch (e: Exception) {}
        }
        legacyLocationListener?.let {
            try {
                locationManager?.removeUpdates(it)
            } catch (e: Exception) {}
        }
        legacyLocationListener = null
        gnssSimulationJob?.cancel()
        gnssSimulationJob = null
    }

    // Network Logic
    private fun startConnection(scope: CoroutineScope) {
        // The job handle is stored so stopService can cancel it.
        connectionJob = scope.launch(Dispatchers.IO) {
            aprsStartConnection()
        }
    }

    internal fun disconnect() {
        // The flag is cleared before the streams close, so sendRawLine, which checks it, throws
        // its IOException instead of writing to a closing stream. Each close has its own try, so a
        // failing writer close still lets the socket close.
        _isConnected.value = false
        try { writer?.close() } catch (e: Exception) {}
        writer = null
        try { socket?.close() } catch (e: Exception) {}
        socket = null
    }

    // SmartBeacon logic interval for speed update
    internal fun computeSmartBeaconInterval(speedKmh: Float): Int {
        val lowSpeed = settings.sbLowSpeed
        val highSpeed = settings.sbHighSpeed
        val slowRate = settings.sbSlowRate
        val fastRate = settings.sbFastRate
        
        if (speedKmh < lowSpeed) return slowRate
        if (speedKmh > highSpeed) return fastRate
        if (speedKmh <= 0.1f) return slowRate
        
        // Standard beacon time coefficient:
        // T = FastRate * (HighSpeed / speed)
        // clamped inside slowRate/fastRate limits
        val t = fastRate * (highSpeed / speedKmh)
        // For example, with fastRate 60, highSpeed 90 and 45 km/h: t = 60 * (90 / 45) = 120,
        // truncated to Int and kept inside [60, slowRate]. coerceIn throws
        // IllegalArgumentException when fastRate exceeds slowRate, so the settings must keep
        // fastRate at or below slowRate.
        return t.toInt().coerceIn(fastRate, slowRate)
    }

    // Periodic beaconing routine
    private fun startBeaconing(scope: CoroutineScope) {
        // Cleared before the new beaconing coroutine starts, so it never sees a value left over
        // from an earlier run.
        resetBeaconInterval = false
        beaconJob = scope.launch(Dispatchers.IO) {
            runBeaconing()
        }
    }
    
    fun triggerManualBeacon(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            // The package qualifier selects the package-level function rather than this member of
            // the same name.
            com.example.triggerManualBeacon()
        }
    }

    /**
     * Each call launches its own coroutine, and repeated calls are not merged.
     */
    fun sendSingleFrameBeacon(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            sendSingleFrameBeaconOnce()
        }
    }

    /**
     * Builds and sends one position report from the current location. It only logs when there is
     * no location or listen-only mode is on. Any exception, including the IOException sendRawLine
     * throws when offline, is caught and logged, so callers never see a failure.
     */
    internal fun sendPositionBeacon() {
        val loc = _currentLocation.value
        if (loc == null) {
            logEvent("ERROR", "Nie wysłano pozycji: brak danych GPS (oczekiwanie na sygnał)")
            return
        }
        
        if (settings.listenOnly) {
            logEvent("INFO", "Pominięto wysyłanie pozycji: włączono tryb 'Tylko nasłuch'")
            return
        }
        
        try {
            // Only the first character of each icon setting is used, because a position report
            // carries one table character and one symbol character.
            val table = settings.iconTable[0]
            val symb = settings.iconSymbol[0]
            var comment = settings.comment
            
            // Append altitude if enabled
            if (settings.sendAltitude && loc.hasAltitude()) {
                val altMeters = loc.altitude
                // Metres to feet, truncated toward zero. For example, 100 m gives 328 and
                // "/A=000328", while -10 m gives -32 and "/A=-00032", so both forms are six
                // characters wide.
                val altFeet = (altMeters * 3.28084).toInt()
                val altStr = if (altFeet < 0) {
                    String.format(Locale.US, "-%05d", Math.abs(altFeet))
                } else {
                    String.format(Locale.US, "%06d", altFeet)
                }
                val altComment = "/A=$altStr"
                comment = if (comment.isEmpty()) altComment else "$altComment $comment"
            }
            
            // Append speed and course if enabled
            if (settings.sendSpeedCourse) {
                // Bearing rounds to a whole degree. Speed converts from m/s to knots, for example
                // 10 m/s * 1.94384 = 19.44, rounded to 19 and capped at 999.
                val course = if (loc.hasBearing()) Math.round(loc.bearing).coerceIn(0, 360) else 0
                val speedKnots = if (loc.hasSpeed()) {
                    // meters per second -> knots (1 m/s = 1.94384 knots)
                    Math.round(loc.speed * 1.94384).toInt().coerceIn(0, 999)
                } else {
                    0
                }
                val csePrefix = String.format(Locale.US, "%03d/%03d", course, speedKnots)
                // The course/speed block goes in front with no separator. With altitude also on, a
                // comment "hi" becomes "090/019/A=000328 hi".
                comment = "$csePrefix$comment"
            }
            
            val payload = AprsParser.formatPositionPayload(
                lat = loc.latitude,
                lon = loc.longitude,
                iconTable = table,
                iconSymbol = symb,
                comment = comment
            )
            
            // TCPIP* is the APRS-IS path for packets sent straight to an internet server rather
            // than over radio.
            val rawLine = "${settings.callsignWithSsid}>APRS,TCPIP*:$payload"
            // With no connection, sendRawLine throws, so the status, TX log and track point below
            // are updated only for a line that was written.
            sendRawLine(rawLine)
            
            // Update last TX status
            val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            // The coordinates are formatted with Locale.US, so the decimal point stays a dot
            // whatever the device locale.
            _lastTxSuccess.value = "${dateFormat.format(Date())} - Lat:${"%.5f".format(Locale.US, loc.latitude)} Lon:${"%.5f".format(Locale.US, loc.longitude)}"
            logEvent("TX", "Wysłano pozycję: $payload")
            
            // Append to tracked trajectory points
            recordTxPoint(loc.latitude, loc.longitude)
        } catch (e: Exception) {
            logEvent("ERROR", "Błąd wysyłania pozycji: ${e.message}")
        }
    }

    /**
     * Writes a line onto the active socket over network.
     */
    @Throws(IOException::class)
    internal fun sendRawLine(line: String) {
        // Locks on the AprsManager object, so lines from concurrent coroutines are written whole,
        // one after another. Each line ends in CRLF and is flushed at once instead of waiting for
        // the buffer to fill. A write error is logged, then rethrown so the caller's catch also
        // sees it.
        synchronized(this) {
            val w = writer
            if (w != null && _isConnected.value) {
                try {
                    w.write(line + "\r\n")
                    w.flush()
                    Log.d(TAG, "Sent: $line")
                } catch (e: Exception) {
                    logEvent("ERROR", "Nieudana transmisja: ${e.message}")
                    throw e
                }
            } else {
                logEvent("ERROR", "Transmisja niemożliwa: brak połączenia z serwerem")
                // Thrown so that callers do not record the line as sent.
                throw IOException("brak połączenia z serwerem")
            }
        }
    }

    fun sendMessage(recipient: String, text: String, scope: CoroutineScope) {
        // The listen-only check runs on the caller's thread before any coroutine is launched, so a
        // refused message never reaches sendMessageTask.
        if (settings.listenOnly) {
            logEvent("ERROR", "Nie można wysłać wiadomości: włączono tryb 'Tylko nasłuch'")
            return
        }
        
        scope.launch(Dispatchers.IO) {
            sendMessageTask(recipient, text)
        }
    }

    /**
     * Parses an incoming APRS packet and updates the station list for position reports.
     */
    internal suspend fun parseIncomingPacket(rawLine: String) {
        // Must be called from a coroutine, because it suspends while switching to Main to publish
        // the list. Afterwards the log and alerts run back on the caller's dispatcher.
        Log.d(TAG, "Incoming packet: $rawLine")
        
        // Try parsing position
        val station = AprsParser.parsePosition(rawLine)
        // Packets that AprsParser cannot read as a position are dropped here, so only position
        // reports reach the station list and the alerts.
        if (station == null) return

        // Also grab any inline telemetry data (e.g. inside a string comment) using unified text parser
        val inlineTelem = AprsParser.parseTelemetryFromText(rawLine)
        // Inline telemetry is decoded with the station's callsign, and only the first element of
        // the decoded pair is stored.
        val enrichedStation = if (inlineTelem != null) {
            val decoded = TelemetryParser.decodeTelemetry(
                station.callsign,
                inlineTelem.seq,
                inlineTelem.rawVals,
                inlineTelem.bits
            )
            station.copy(
                telemetrySeq = inlineTelem.seq,
                telemetryRawVals = inlineTelem.rawVals,
                telemetryDecodedVals = decoded.first,
                telemetryBits = inlineTelem.bits
            )
        } else {
            station
        }
        
        // Merge with existing historical telemetry state if not present in this specific inline beacon
        val existing = stationsMap[station.callsign]
        // For example, if the previous entry had telemetrySeq 12 and weather data and this packet
        // carries neither, the new entry keeps both, while a packet with its own telemetry
        // replaces them. Every other field, including position, comment and timestamp, comes from
        // the new packet.
        val finalStation = if (existing != null) {
            enrichedStation.copy(
                telemetrySeq = enrichedStation.telemetrySeq ?: existing.telemetrySeq,
                telemetryRawVals = enrichedStation.telemetryRawVals ?: existing.telemetryRawVals,
                telemetryDecodedVals = enrichedStation.telemetryDecodedVals ?: existing.telemetryDecodedVals,
                telemetryBits = enrichedStation.telemetryBits ?: existing.telemetryBits,
                weather = enrichedStation.weather ?: existing.weather
            )
        } else {
            enrichedStation
        }
        
        stationsMap[station.callsign] = finalStation
        
        // Update StateFlow list on main thread
        withContext(Dispatchers.Main) {
            // The list is rebuilt from the map each time, newest timestamp first.
            _activeStations.value = stationsMap.values.toList().sortedByDescending { it.timestamp }
        }
        // Logs the parsed station's own comment, which the telemetry merge does not change.
        logEvent("RX", "Pozycja stacji: ${station.callsign} (${station.latitude}, ${station.longitude}) - ${station.comment}")
        
        // Trigger individual alerting for this station
        triggerAppAlerts(finalStation)
    }

    /**
     * Each alert kind is checked separately, so one station can ring, blink, vibrate and notify
     * together. The global switch or a "BRAK" entry suppresses all of them, and the ringtone, LED
     * and vibration each sit in their own try, so one failing does not stop the others.
     */
    private fun triggerAppAlerts(station: AprsStation) {
        if (!settings.globalNotificationsEnabled) return
        
        val alerts = settings.getNotificationsForCallsign(station.callsign)
        if (alerts.contains("BRAK")) return
        
        if (alerts.contains("DZWONEK")) {
            try {
                val uriString = settings.getNotificationRingtoneForCallsign(station.callsign)
                // An empty stored URI falls back to the default notification sound.
                val uri = if (uriString.isNotEmpty()) {
                    Uri.parse(uriString)
                } else {
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                }
                val ringtone = RingtoneManager.getRingtone(context, uri)
                ringtone.play()
            } catch (e: Exception) {
                Log.e(TAG, "Error playing ringtone", e)
            }
        }
        
        if (alerts.contains("LED")) {
            try {
                val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
                var cameraId: String? = null
                val ids = cameraManager?.cameraIdList
                if (cameraManager != null && ids != null) {
                    // First camera that has a flash unit
                    for (id in ids) {
                        // Stops at the first camera that reports a flash unit. With none, cameraId
                        // stays null and no blink starts.
                        val characteristics = cameraManager.getCameraCharacteristics(id)
                        val flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                        if (flash == true) {
                            cameraId = id
                            break
                        }
                    }
                }
                
                val flashCameraId = cameraId
                if (cameraManager != null && flashCameraId != null) {
                    // Launched in a new scope not tied to any caller, so the blink carries on
                    // after this method returns.
                    CoroutineScope(Dispatchers.IO).launch {
                        blinkLed(cameraManager, flashCameraId)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error initiating LED blink", e)
            }
        }
        
        if (alerts.contains("WIBRACJE")) {
            try {
                // VibratorManager exists from Android 12 (API 31); older versions get the Vibrator
                // service directly.
                val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                    vm?.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }
                
                if (vibrator != null && vibrator.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // One 500 ms pulse on both paths, at the default amplitude where amplitude
                        // can be set.
                        vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(500)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error vibrating for alerts", e)
            }
        }
        
        if (alerts.contains("OKNO")) {
            // Tapping the notification opens MainActivity in a fresh task.
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Nowa ramka: ${station.callsign}")
                .setContentText(if (station.comment.isEmpty()) "Pozycja: ${station.latitude}, ${station.longitude}" else station.comment)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The current time truncated to Int serves as the ID, so a new notification normally
            // appears beside earlier ones instead of replacing them.
            notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
        }
    }

    /**
     * Can be called from any thread: the list update is posted to Main and the file write to IO,
     * each in a fresh scope, so the caller does not block. The logcat line is written immediately.
     */
    fun logEvent(type: String, message: String) {
        val event = AprsLogEvent(type = type, message = message)
        CoroutineScope(Dispatchers.Main).launch {
            // Prepends, then trims to the 100 newest entries. With 100 entries already present,
            // the 101st event drops the oldest one.
            _logs.value = listOf(event) + _logs.value
            if (_logs.value.size > 100) {
                _logs.value = _logs.value.take(100)
            }
        }
        Log.i("APRS_LOG", "[${event.type}] ${event.message}")
        
        // Write to local storage file
        CoroutineScope(Dispatchers.IO).launch {
            appendLogToFile(event)
        }
    }

    internal fun appendLogToFile(event: AprsLogEvent) {
        try {
            // Appends one line per event to the app's private files directory. The file grows
            // until clearLogFile deletes it.
            val file = File(context.filesDir, "aprs_local_events.log")
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val timestamp = dateFormat.format(Date(event.timestamp))
            val logLine = "[$timestamp] [${event.type}] ${event.message}\n"
            file.appendText(logLine)
        } catch (e: Exception) {
            Log.e(TAG, "Error logging to file", e)
        }
    }

    fun getLogFileContent(): String {
        return try {
            val file = File(context.filesDir, "aprs_local_events.log")
            if (file.exists()) {
                // Show only the last 200 lines
                val lines = file.readLines()
                val lastLines = lines.takeLast(200)
                lastLines.joinToString("\n")
            } else {
                "Brak zdarzeń w logu lokalnym."
            }
        } catch (e: Exception) {
            "Błąd odczytu pliku logów: ${e.message}"
        }
    }

    fun clearLogFile() {
        try {
            val file = File(context.filesDir, "aprs_local_events.log")
            if (file.exists()) {
                file.delete()
            }
            // After the delete, the logEvent call below writes a new file, so both the file and
            // the in-memory list then hold just that one event.
            _logs.value = emptyList()
            logEvent("INFO", "Wyczyszczono lokalny plik logów")
        } catch (e: Exception) {
            logEvent("ERROR", "Błąd podczas czyszczenia logów: ${e.message}")
        }
    }

    /**
     * Records a sent coordinate, keeping a rolling history of the last 10 points.
     */
    internal fun recordTxPoint(lat: Double, lon: Double) {
        // Keeps a rolling window of points. For example, adding an eleventh point removes the
        // oldest, leaving ten with the newest last.
        val list = _ownTxPoints.value.toMutableList()
        list.add(Pair(lat, lon))
        if (list.size > 10) list.removeAt(0)
        _ownTxPoints.value = list
        
        // Updated only after a line was written (sendRawLine throws otherwise).
        lastSentLat = lat
        lastSentLon = lon
    }
}
