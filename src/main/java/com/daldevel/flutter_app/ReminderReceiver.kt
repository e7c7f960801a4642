/*
 * Posts a workout reminder notification whenever the broadcast arrives, first creating its
 * notification channel on Android O and later, where a notification needs a channel to be shown.
 */
package com.daldevel.flutter_app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Workout reminders", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        // Built on the channel created above; setAutoCancel removes the notification once it is
        // tapped.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_pushup)
            .setContentTitle("Counter arena")
            .setContentText("Time for your next workout.")
            .setAutoCancel(true)
            .build()
        // The fixed id 1 makes each new reminder replace one still showing rather than stack
        // beside it.
        NotificationManagerCompat.from(context).notify(1, notification)
    }

    companion object {
        const val CHANNEL_ID = "workout_reminders"
    }
}
