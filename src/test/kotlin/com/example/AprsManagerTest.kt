/*
 * Exercises AprsManager against a local TestAprsServer under Robolectric. Each test starts with
 * location permission granted, pointAt applied to the settings and server, and MainActivity set
 * up. tearDown cancels the test scope before resetting the manager and closing the server, because
 * the manager's state is static. Lines the app sends are read in order with server.next, so tests
 * consume the login and filter lines before checking later ones.
 */
package com.example

import android.Manifest
import android.app.Application
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.LocationResult
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AprsManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val locationManager = app.getSystemService(Application.LOCATION_SERVICE) as LocationManager
    private val settings = SettingsManager(app)
    private val server = TestAprsServer()
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * The beacon expected for the fixAtWarsaw point: 52.2297° is 52°13.78′ and 21.0122° is
     * 21°00.73′, followed by the default symbol / and >, 000/000 for course and speed, and the
     * default comment.
     */
    private val beacon = "SP5TST-7>APRS,TCPIP*:!5213.78N/02100.73E>000/000APRS Tracker Android"

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        pointAt(settings, server)
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        scope.cancel()
        resetAprsManager()
        server.close()
    }

    private fun fixAtWarsaw() {
        simulateFix(locationManager, 52.2297, 21.0122)
        waitUntil { AprsManager.currentLocation.value != null }
    }

    private fun startTransmitter() =
        Robolectric.buildService(AprsBackgroundService::class.java).create().startCommand(0, 1).get()

    @Test
    fun transmitterLogsInAndListsReceivedStations() {
        val service = startTransmitter()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Before any fix, the login filter is not centred on the device; the filter then comes
        // again on a line of its own.
        assertEquals("user SP5TST-7 pass 18098 vers APRSTrackerAndroid 1.0 filter r/52.1/19.2/100", server.next())
        assertEquals("filter r/52.1/19.2/100", server.next())

        server.send("SP5XYZ>APRS,TCPIP*:!5213.50N/02100.25E>On air T#007,10,20,30,40,50,11110000")
        waitUntil { AprsManager.activeStations.value.any { it.callsign == "SP5XYZ" } }
        val station = AprsManager.activeStations.value.single()
        assertEquals("On air T#007,10,20,30,40,50,11110000", station.comment)
        // The T# values come out unchanged because the default coefficients give each channel its
        // raw number.
        assertEquals(listOf(10.0, 20.0, 30.0, 40.0, 50.0), station.telemetryDecodedVals)

        // A later packet without telemetry keeps what the station sent before.
        server.send("SP5XYZ>APRS,TCPIP*:!5214.00N/02100.25E>Moved")
        waitUntil { AprsManager.activeStations.value.single().comment == "Moved" }
        assertEquals(7, AprsManager.activeStations.value.single().telemetrySeq)
    }

    @Test
    fun automaticManualBeaconsAndMessagesEachSendOneLine() {
        fixAtWarsaw()
        startTransmitter()
        // Once a fix exists, the login filter is centred on it with six decimals.
        assertEquals("user SP5TST-7 pass 18098 vers APRSTrackerAndroid 1.0 filter r/52.229700/21.012200/100", server.next())
        server.next()
        assertEquals(beacon, server.next(6))

        AprsManager.triggerManualBeacon(scope)
        assertEquals(beacon, server.next(3))
        // Nothing more arrives for 1.5 s: the manual request produced exactly one beacon.
        assertNull(server.lines.poll(1500, TimeUnit.MILLISECONDS))

        AprsManager.sendMessage("sp5abc", "Hello", scope)
        assertEquals("SP5TST-7>APRS,TCPIP*::SP5ABC   :Hello", server.next())
        waitUntil { AprsManager.messages.value.isNotEmpty() }
        // The timestamp is copied from the stored message, so only the other fields are really
        // compared.
        assertEquals(AprsMessage("SP5TST-7", "SP5ABC", "Hello", AprsManager.messages.value[0].timestamp, isIncoming = false), AprsManager.messages.value[0])
        assertEquals(listOf(52.2297 to 21.0122), AprsManager.ownTxPoints.value.takeLast(1))
    }

    @Test
    fun listenOnlySendsNeitherBeaconNorMessage() {
        settings.listenOnly = true
        fixAtWarsaw()
        startTransmitter()
        server.next()
        server.next()
        AprsManager.triggerManualBeacon(scope)
        AprsManager.sendMessage("SP5ABC", "Hello", scope)
        // 4.5 s of silence: neither the manual beacon nor the message reached the server, though
        // the login and filter lines were still sent.
        assertNull(server.lines.poll(4500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun singleFrameBeaconLogsInOnItsOwnConnection() {
        fixAtWarsaw()
        AprsManager.sendSingleFrameBeacon(scope)
        assertEquals("user SP5TST-7 pass 18098 vers APRSTrackerAndroid 1.0", server.next())
        assertEquals(beacon, server.next(8))
        assertEquals(1, server.connections.get())
        waitUntil { AprsManager.lastTxSuccess.value != null }

        // A failure after connecting (an empty symbol table) still closes the connection.
        settings.iconTable = ""
        AprsManager.sendSingleFrameBeacon(scope)
        server.next()
        // Two closes: the first connection and the failing second one.
        waitUntil(8) { server.closed.get() == 2 }
    }

    @Test
    fun beaconAndMessageWithoutConnectionAreNotRecordedAsSent() {
        fun logged(start: String) = AprsManager.logs.value.any { it.message.startsWith(start) }
        // A port that nothing listens on.
        settings.port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        fixAtWarsaw()
        startTransmitter()
        waitUntil { logged("Błąd wysyłania pozycji") || logged("Wysłano pozycję") }
        AprsManager.sendMessage("SP5ABC", "Hello", scope)
        waitUntil { logged("Błąd wysyłania wiadomości") || logged("Wysłano wiadomość") }
        // The pause and the main-looper idle let any posted state update run first, so the empty
        // results are not just updates still pending.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(AprsManager.lastTxSuccess.value)
        assertEquals(emptyList<AprsMessage>(), AprsManager.messages.value)
    }

    @Test
    fun smartBeaconingIntervalFollowsSpeed() {
        // Against the SettingsManager defaults: 2 is under the low speed 5, giving the slow rate
        // 1800; 120 is over the high speed 90, giving the fast rate 60; 45 gives 120, which equals
        // 60 × 90 / 45.
        assertEquals(1800, AprsManager.computeSmartBeaconInterval(2f))
        assertEquals(120, AprsManager.computeSmartBeaconInterval(45f))
        assertEquals(60, AprsManager.computeSmartBeaconInterval(120f))
    }

    @Test
    fun realGnssStatusReplacesSimulatedSatellites() {
        // addSatellite takes C/N0, elevation and azimuth in that order, while SatelliteInfo holds
        // azimuth, elevation and snr, so 20, 30, 120 come back as 120, 30, 20; the GPS satellite,
        // added second, is expected first.
        val status = GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 20f, 30f, 120f, false, false, false, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 40f, 50f, 200f, true, true, true, false, 0f, false, 0f)
            .build()
        shadowOf(locationManager).simulateGnssStatus(status)
        waitUntil { AprsManager.useRealGnss }
        assertEquals(
            listOf(SatelliteInfo("07", "GPS", 200f, 50f, 40f, true), SatelliteInfo("11", "GALILEO", 120f, 30f, 20f, false)),
            AprsManager.satellites.value
        )
    }

    @Test
    fun moveOverOneKilometreSendsNewFilter() {
        fixAtWarsaw()
        startTransmitter()
        server.next()
        server.next()
        val callback = LocationTrackingCallback()
        fun moveTo(lat: Double) = callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply {
            latitude = lat
            longitude = 21.0122
        })))
        // 52.2300 is about 33 m from the login fix and sends nothing; 52.3200 is about 10 km away,
        // so the next line is its filter.
        moveTo(52.2300)
        moveTo(52.3200)
        assertEquals("filter r/52.320000/21.012200/100", server.next())
        // Steps under 1 km each add up: the filter follows once the last one's centre is 1 km away.
        moveTo(52.3260)
        // From the 52.32 centre, 52.326 is about 0.67 km away and 52.332 about 1.33 km, so only
        // the second step passes 1 km.
        moveTo(52.3320)
        assertEquals("filter r/52.332000/21.012200/100", server.next())
    }
}
