/*
 * Builds the ongoing notification for the foreground streaming service; the stream address shown
 * is taken from exitIp and cfgRtspPort when the service starts.
 */
package uts.sdk.modules.aimcIpcamsim

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Foreground service started with the camera (setupThread) and stopped with it (stopInternal), so
 * the system keeps the stream alive in the background; it shows an ongoing notification.
 */
class IpcamService : Service() {
	override fun onBind(intent: Intent?): IBinder? = null

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		val nm = getSystemService(NotificationManager::class.java)!!
		// Creating a channel that already exists does nothing harmful, so every start may repeat
		// this call.
		nm.createNotificationChannel(NotificationChannel("aimc-ipcam", "IPCam", NotificationManager.IMPORTANCE_LOW))
		val n = Notification.Builder(this, "aimc-ipcam")
			.setSmallIcon(android.R.drawable.presence_video_online)
			.setContentTitle(cfgDeviceName)
			.setContentText("正在推流 " + "rtsp://" + exitIp + ":" + cfgRtspPort + "/live")
			.setOngoing(true)
			.build()
		startForeground(1, n)
		// START_NOT_STICKY means the system does not recreate the service on its own after killing
		// it. Only setupThread starts it.
		return START_NOT_STICKY
	}
}
