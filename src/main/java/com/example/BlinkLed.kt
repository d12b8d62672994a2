/*
 * Flashes a camera torch once, keeping a cancelled flash from leaving it lit; other torch errors
 * are logged, not thrown.
 */
package com.example

import android.hardware.camera2.CameraManager
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend fun blinkLed(cm: CameraManager, camId: String) {
    try {
        cm.setTorchMode(camId, true)
        // Keeps the torch lit for 200 ms as a short flash.
        delay(200)
    } catch (e: CancellationException) {
        // Cancelled while lit: the torch is switched off before the cancellation goes on.
        cm.setTorchMode(camId, false)
        throw e
    } catch (e: Exception) {
        // Must follow the cancellation catch: CancellationException is an Exception too, and here
        // it would be logged and swallowed.
        Log.e("AprsManager", "Error toggling torch for alert", e)
        // If switching the torch on fails, the off call is skipped.
        return
    }
    try {
        cm.setTorchMode(camId, false)
    } catch (e: Exception) {
        Log.e("AprsManager", "Error toggling torch for alert", e)
    }
}
