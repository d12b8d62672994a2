package com.example

import android.location.Location
import android.location.LocationListener

/**
 * Odbiornik lokalizacji przekazujący każdą nową pozycję do bieżącej lokalizacji menedżera.
 */
class CurrentLocationListener : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Every fix replaces the previous one, with no check of accuracy or age.
        AprsManager._currentLocation.value = location
    }

    /**
     * Provider changes are ignored and the last location stays in place.
     */
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
