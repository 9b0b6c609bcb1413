/*
 * Creates the "connections" notification channel when the process starts, so it exists before any
 * activity or service runs.
 */
package org.draritro.chat

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class DraritroApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        // Low importance and no badge keep ongoing connection notices quiet.
        val channel = NotificationChannel(
            "connections",
            "Active connections",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "DrariTro listeners and encrypted peer sessions"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }
}
