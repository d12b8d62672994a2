/*
 * UI tests that launch MainActivity under Robolectric and drive it through Compose semantics, with
 * a TestAprsServer as the APRS-IS peer. setUp grants location, points the settings at the server
 * and launches the activity. tearDown undoes these steps in reverse: the service, the activity,
 * the AprsManager singleton and then the server. Robolectric only records service starts, so
 * startTransmitter builds AprsBackgroundService itself from the recorded intent. Incoming traffic
 * is fed through AprsManager.parseIncomingPacket off the main thread, and stationOrder reads the
 * on-screen order of the stations list from test tags.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics mode lets the symbol test draw a bitmap and read its pixels back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * The rule is empty because ActivityScenario launches the activity in setUp; the rule is used
     * only to find and wait on that activity's Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = SettingsManager(app)
    /**
     * JUnit creates a new instance for every test, so each test gets its own server on a fresh
     * port.
     */
    private val server = TestAprsServer()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private var service: ServiceController<AprsBackgroundService>? = null

    @Before
    fun setUp() {
        // Location is granted before launch, so the first part of the permission test sees only
        // the notification request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        pointAt(settings, server)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun tearDown() {
        service?.destroy()
        scenario.close()
        resetAprsManager()
        server.close()
    }

    /**
     * Waits up to 10 s for any node whose text contains the given text, because the UI changes
     * only after background work.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Presses start and, as the host does, runs the service that MainActivity asks for. */
    private fun startTransmitter(label: String = "URUCHOM NADAJNIK") {
        compose.onNodeWithText(label).performClick()
        // nextStartedService is the intent MainActivity handed to startService; Robolectric
        // records it without running the service, so the test builds the service and starts it
        // with flags 0 and start id 1.
        val intent = shadowOf(app).nextStartedService
        assertEquals(AprsBackgroundService::class.java.name, intent.component!!.className)
        service = Robolectric.buildService(AprsBackgroundService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Packets are parsed one at a time, in the order given and 5 ms apart, on an IO thread; the
     * returned Job is never awaited, so callers wait on the UI instead.
     */
    private fun feed(vararg lines: String) = CoroutineScope(Dispatchers.IO).launch {
        lines.forEach { AprsManager.parseIncomingPacket(it); Thread.sleep(5) }
    }

    /**
     * Keeps only tags that fully match station_SP plus word characters, so tags like
     * station_map_SP3CCC or station_msg_SP1AAA are left out; the nodes come in semantics tree
     * order, which is their order on screen.
     */
    private fun stationOrder(): List<String> = compose.onAllNodes(SemanticsMatcher("station row") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.matches(Regex("station_SP\\w+")) == true
    }).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("station_") }

    @Test
    fun beaconTabShowsCallsignThenPosition() {
        // SP5TST-7 is the callsign and SSID that pointAt stored, and with no fix yet the waiting
        // text is shown.
        compose.onNodeWithText("SP5TST-7").assertExists()
        compose.onNodeWithText("Oczekiwanie na GPS...").assertExists()
        simulateFix(app.getSystemService(Application.LOCATION_SERVICE) as LocationManager, 52.2297, 21.0122)
        // The fix is shown to five decimals, so 52.2297 appears as 52.22970.
        waitForText("Lat: 52.22970  Lon: 21.01220")
    }

    @Test
    fun permissionAnswersStartTrackingWithoutOverlappingRequests() {
        fun answer(vararg granted: String) = scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            shadowOf(app).grantPermissions(*granted)
            // All the listed permissions are answered as granted: IntArray(size) is all zeros, and
            // 0 is PackageManager.PERMISSION_GRANTED.
            activity.onRequestPermissionsResult(request.requestCode, granted.toList().toTypedArray(), IntArray(granted.size))
        }
        // Location is granted already, so only notifications are asked for; their grant keeps it.
        compose.waitForIdle()
        scenario.onActivity { assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
        answer(Manifest.permission.POST_NOTIFICATIONS)
        compose.waitForIdle()
        assertNull(ShadowToast.getTextOfLatestToast())

        // First start with nothing granted: one request, and its answer starts tracking.
        scenario.close()
        resetAprsManager()
        // Location is denied before the relaunch, so the new activity has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        assertNull(ShadowToast.getTextOfLatestToast())
        answer(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The grant counts as handled once this entry appears in AprsManager's log.
        waitUntil { AprsManager.logs.value.any { it.message == "Uprawnienia lokalizacji przyznane." } }
    }

    @Test
    fun startConnectsAndStopStopsTheService() {
        startTransmitter()
        // 18098 is what AprsIsStubServer.passcode gives for SP5TST: starting from 0x73e2, XOR with
        // 'S','5','S' shifted left by 8 and with 'P','T','T' gives 0x46b2. The trailing 100 is the
        // filterRange from pointAt.
        assertEquals("user SP5TST-7 pass 18098 vers APRSTrackerAndroid 1.0 filter r/52.1/19.2/100", server.next())
        waitForText("Połączono z serwerem")

        compose.onNodeWithText("ZATRZYMAJ NADAJNIK").performClick()
        // Stopping is checked through the stopService intent Robolectric recorded and through the
        // running flag, which is already false right after the click.
        assertEquals(AprsBackgroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(AprsManager.isTransmitterRunning.value)
        waitForText("Nadajnik: WYŁĄCZONY")
    }

    @Test
    fun messageIsSentAndListedButNotWhenEmpty() {
        startTransmitter()
        // Takes the login line and the line after it off the queue, so the next line read is the
        // message.
        server.next()
        server.next()
        compose.onNodeWithTag("nav_tab_messages").performClick()
        compose.onNodeWithTag("message_recipient").performTextInput("sp5abc")
        compose.onNodeWithText("WYŚLIJ").performClick()
        // A message with a recipient but no text sends nothing within one second.
        assertNull(server.lines.poll(1, TimeUnit.SECONDS))

        compose.onNodeWithTag("message_text").performTextInput("Hello")
        compose.onNodeWithText("WYŚLIJ").performClick()
        // The recipient typed in lower case is sent upper-cased and padded with spaces to nine
        // characters, as the APRS message addressee field requires.
        assertEquals("SP5TST-7>APRS,TCPIP*::SP5ABC   :Hello", server.next())
        waitForText("SP5TST-7 → SP5ABC")
        compose.onNodeWithText("Hello").assertExists()
    }

    @Test
    fun savedSettingsReachTheNextLoginAndTheTabs() {
        compose.onNodeWithTag("nav_tab_settings").performClick()
        // Matching both the text SP5TST and a set-text action picks the editable callsign field
        // rather than a label.
        compose.onNode(hasText("SP5TST") and hasSetTextAction()).performTextReplacement("sp9new")
        compose.onNodeWithText("ENGLISH").performScrollTo().performClick()
        compose.onNodeWithText("ZAPISZ").performScrollTo().performClick()
        // After saving with English chosen, the tab labels change language at once.
        compose.onNodeWithText("Settings").assertExists()
        compose.onNodeWithText("Stations").assertExists()

        compose.onNodeWithTag("nav_tab_beacon").performClick()
        startTransmitter("START TRANSMITTER")
        // SP9NEW keeps SSID 7, and 23723 is 0x5cab, the passcode hash for SP9NEW.
        assertEquals("user SP9NEW-7 pass 23723 vers APRSTrackerAndroid 1.0 filter r/52.1/19.2/100", server.next())
    }

    @Test
    fun logFileShowsEventsAndResetEmptiesIt() {
        compose.onNodeWithTag("nav_tab_settings").performClick()
        compose.onNodeWithText("WCZYTAJ").performScrollTo().performClick()
        // The loaded log file holds the start-up entry written with the callsign from pointAt.
        compose.onNodeWithTag("file_logs").assertTextContains("Zainicjalizowano system APRS. Znak: SP5TST-7", substring = true)
        compose.onNodeWithText("RESET").performClick()
        // After RESET, no text in the log node contains the start-up entry.
        assertFalse(compose.onNodeWithTag("file_logs").fetchSemanticsNode().config[SemanticsProperties.Text]
            .joinToString().contains("Zainicjalizowano"))
    }

    @Test
    fun stationsSortShowOnMapAndOpenMessage() {
        // Positions use ddmm.mm, so 5213.00N is 52°13', about 52.217°.
        feed(
            "SP1AAA>APRS:!5400.00N/01800.00E>far",
            "SP2BBB>APRS:!5213.00N/02100.00E>near",
            "SP3CCC>APRS:!5300.00N/02000.00E>middle",
        )
        compose.onNodeWithTag("nav_tab_stations").performClick()
        compose.waitUntil(10_000) { stationOrder().size == 3 }
        // Before any sort is chosen, the list shows the stations in the reverse of the order they
        // were fed.
        assertEquals(listOf("SP3CCC", "SP2BBB", "SP1AAA"), stationOrder())
        compose.onNodeWithText("ZNAK").performClick()
        assertEquals(listOf("SP1AAA", "SP2BBB", "SP3CCC"), stationOrder())
        // The fix is set before choosing the distance sort so that there is a position to measure
        // from.
        simulateFix(app.getSystemService(Application.LOCATION_SERVICE) as LocationManager, 52.2297, 21.0122)
        compose.onNodeWithText("DYSTANS").performClick()
        // From 52.2297, 21.0122, SP2BBB is about 1.5 km away, SP3CCC about 110 km and SP1AAA about
        // 280 km; waiting allows for the fix arriving after the click.
        compose.waitUntil(5_000) { stationOrder() == listOf("SP2BBB", "SP3CCC", "SP1AAA") }

        compose.onNodeWithTag("station_map_SP3CCC").performClick()
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val map = findMap(activity.window.decorView)!!
            // The centre 53.0, 20.0 is SP3CCC's 5300.00N 02000.00E.
            assertEquals(53.0, map.mapCenter.latitude, 1e-3)
            assertEquals(20.0, map.mapCenter.longitude, 1e-3)
        }

        compose.onNodeWithTag("nav_tab_stations").performClick()
        compose.onNodeWithTag("station_msg_SP1AAA").performClick()
        // The message button of a station row switches tabs and fills in that station as the
        // recipient.
        compose.onNodeWithTag("message_recipient").assertTextContains("SP1AAA")
    }

    @Test
    fun alertChosenForCallsignFiresOnlyForIt() {
        feed("SP1AAA>APRS:!5400.00N/01800.00E>one", "SP2BBB>APRS:!5213.00N/02100.00E>two")
        compose.onNodeWithTag("nav_tab_stations").performClick()
        compose.waitUntil(10_000) { stationOrder().size == 2 }
        compose.onNodeWithTag("station_alerts_SP1AAA").performClick()
        // OKNO is chosen as an alert for SP1AAA only.
        compose.onNodeWithTag("alert_OKNO").performClick()
        compose.onNodeWithText("OK").performClick()

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // SP2BBB, which has no alert, is fed first.
        feed("SP2BBB>APRS:!5213.00N/02100.00E>again", "SP1AAA>APRS:!5400.00N/01800.00E>again")
        waitUntil { notifications.allNotifications.isNotEmpty() }
        // The pause gives a late notification for SP2BBB time to appear before the test checks
        // that only SP1AAA's notification exists.
        Thread.sleep(300)
        assertEquals(
            listOf("Nowa ramka: SP1AAA"),
            notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        )
    }

    @Test
    fun cachedSymbolSheetGivesStationIcons() {
        // The '/' table's '>' is index 29: column 13, row 1 of the 32 x 6 sheet.
        val sheet = Bitmap.createBitmap(32 * 24, 6 * 24, Bitmap.Config.ARGB_8888)
        // The red square covers x 312 to 336 and y 24 to 48, so once that 24 px cell is cut out,
        // its pixel (12, 12) is red.
        Canvas(sheet).drawRect(13 * 24f, 24f, 14 * 24f, 48f, Paint().apply { color = Color.RED })
        File(app.filesDir, "aprs-symbols.png").outputStream().use { sheet.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A load already running (the activity's, without the file) is not started twice.
        waitUntil { AprsSymbolManager.init(app); AprsSymbolManager.isLoaded.value }
        assertEquals(Color.RED, AprsSymbolManager.getSymbolBitmap("/>")!!.getPixel(12, 12))
        // The space code has no symbol, so looking it up gives null.
        assertNull(AprsSymbolManager.getSymbolBitmap("/ "))

        // SP4DDD's symbol is '/' '>' and SP4EEE's is '/' followed by a space, so only one icon has
        // a content description.
        feed("SP4DDD>APRS:!5213.00N/02100.00E>car", "SP4EEE>APRS:!5213.00N/02100.00E ")
        compose.onNodeWithTag("nav_tab_stations").performClick()
        compose.waitUntil(10_000) { stationOrder().size == 2 }
        compose.onNodeWithContentDescription("/>").assertExists()
    }

    /**
     * Searches the view tree depth-first for the osmdroid MapView and returns null if there is
     * none.
     */
    private fun findMap(view: View): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMap(view.getChildAt(it)) }
        else -> null
    }
}
