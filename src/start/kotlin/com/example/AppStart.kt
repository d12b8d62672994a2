/*
 * Configuration reaches the app only through the stored settings, written with a separate
 * SettingsManager before the activity is built. Results are read back afterwards from the window's
 * Compose semantics, AprsManager's shared log and the decor view's drawing.
 */
package com.example

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (not a test): runs MainActivity under Robolectric, the app's host here,
 * through onCreate, onStart and onResume, lets the main looper run, then prints the texts on
 * screen and the event log and writes a PNG of the window.
 *
 * mvn -q test -Dtest=AppStart -Daprs.server=127.0.0.1 -Daprs.port=14580 -Daprs.seconds=10 -Daprs.png=target/screen.png
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        SettingsManager(app).apply {
            System.getProperty("aprs.server")?.let { server = it }
            // A port that is not a number is ignored and the stored one is kept.
            System.getProperty("aprs.port")?.toIntOrNull()?.let { port = it }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each round sleeps 100 ms of real time so background threads progress, then advances the
        // paused main looper's clock by the same 100 ms; aprs.seconds=10 gives 100 rounds, and an
        // unset or non-numeric value gives 5 s.
        repeat((System.getProperty("aprs.seconds")?.toIntOrNull() ?: 5) * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        println("=== Screen")
        // The unmerged tree is walked so texts merged into a parent node are still printed one
        // node at a time.
        findComposeRoot(activity.window.decorView)?.semanticsOwner?.unmergedRootSemanticsNode?.let { printTexts(it) }
        println("=== Event log")
        // The log is stored newest first, so it is reversed to print oldest first.
        AprsManager.logs.value.asReversed().forEach { println("[${it.type}] ${it.message}") }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("aprs.png") ?: "target/screen.png")
        // PNG is lossless, so the quality 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Screenshot: ${png.absolutePath}")
    }

    /**
     * Depth-first search for the first view that is a Compose root; null when the window holds
     * none.
     */
    private fun findComposeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findComposeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun printTexts(node: SemanticsNode) {
        // A node with editable text prints only that text; other nodes print every entry of their
        // Text list.
        val texts = node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) }
            ?: node.config.getOrNull(SemanticsProperties.Text)
        texts?.forEach { println(it.text) }
        node.children.forEach { printTexts(it) }
    }
}
