package com.example

import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocationTrackingCallback : LocationCallback() {
    // The centre of the last filter sent from here; until one is sent, the fix before the first
    // one seen while connected.
    private var filterLoc: Location? = null

    override fun onLocationResult(result: LocationResult) {
        result.lastLocation?.let { loc ->
            val oldLoc = filterLoc ?: AprsManager._currentLocation.value
            AprsManager._currentLocation.value = loc
            if (AprsManager._isConnected.value && AprsManager._isTransmitterRunning.value) {
                filterLoc = oldLoc
                // If we moved more than 1km from the last filter's centre, we should also send a
                // new range filter update for the server.
                if (oldLoc == null || loc.distanceTo(oldLoc) > 1000f) {
                    filterLoc = loc
                    val filterRange = AprsManager.settings.filterRange.coerceIn(10, 2000)
                    // Locale.US keeps '.' as decimal separator; e.g. 52.2297, 21.0122, range 50
                    // gives "filter r/52.229700/21.012200/50".
                    val updatedFilter = "filter r/%.6f/%.6f/%d".format(Locale.US, loc.latitude, loc.longitude, filterRange)
                    CoroutineScope(Dispatchers.IO).launch {
                        AprsManager.sendFilterUpdate(updatedFilter, loc)
                    }
                }
            }
        }
    }
}
