/*
 * Runs the APRS transmitter as a location-type foreground service. Each start command posts an
 * ongoing, low-importance notification that opens MainActivity, promotes the service to the
 * foreground, and then hands the service's own coroutine scope to AprsManager.startService.
 * onDestroy stops the manager before cancelling that scope, so work launched into it ends with the
 * service.
 */
package com.example

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Foreground service that keeps the transmitter (AprsManager.startService) running while the
 * activity is in the background.
 */
class AprsBackgroundService : Service() {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope and its siblings.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel that already exists with the same id is allowed, so repeated start
        // commands can run this safely again.
        val channel = NotificationChannel(CHANNEL_ID, "Nadajnik APRS", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("APRS Tracker")
            .setContentText("Nadajnik APRS działa w tle")
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)

        AprsManager.startService(serviceScope)
        // The intent is never read, so a restart that delivers a null intent takes the same path.
        return START_STICKY
    }

    override fun onDestroy() {
        AprsManager.stopService()
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val CHANNEL_ID = "aprs_service"
        const val NOTIFICATION_ID = 1
    }
}
