package com.example

suspend fun triggerManualBeacon() {
    AprsManager.logEvent("INFO", "Ręczne wywołanie nadawania pozycji (Beacon)")
    AprsManager.sendPositionBeacon()
    // Set only after sendPositionBeacon returns, so the reset follows the manual send.
    AprsManager.resetBeaconInterval = true
}
