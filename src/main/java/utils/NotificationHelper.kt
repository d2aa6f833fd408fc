package utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.jalretor.india.R

/** Posts the player's notifications on the channel whose id is the app's name. */
class NotificationHelper(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.app_name)
            manager.createNotificationChannel(NotificationChannel(name, name, NotificationManager.IMPORTANCE_LOW))
        }
    }

    fun showNotification(id: Int, notification: Notification) {
        manager.notify(id, notification)
    }

    fun cancelNotification(id: Int) {
        manager.cancel(id)
    }
}
