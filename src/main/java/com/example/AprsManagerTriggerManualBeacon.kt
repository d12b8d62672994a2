package com.example

suspend fun triggerManualBeacon() {
    AprsManager.logEvent("INFO", "Ręczne wywołanie nadawania pozycji (Beacon)")
    // The beacon loop sends the position on its next 1 s pass and restarts the interval from it.
    AprsManager.resetBeaconInterval = true
}
