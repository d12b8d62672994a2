package com.example

private suspend fun AprsManager.parseIncomingPacket2() {
            // Copies the stations into a new list, newest timestamp first, replacing the previous
            // list.
            _activeStations.value = stationsMap.values.toList().sortedByDescending { it.timestamp }
        }
