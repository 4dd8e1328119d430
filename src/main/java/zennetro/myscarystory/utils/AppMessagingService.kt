/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open a story,
 * and stores refreshed push tokens. onMessageReceived builds an Intent from the data payload's
 * "action" and "story_id" and wraps it in a PendingIntent. It then makes sure the notification
 * channel exists and posts the notification. onNewToken sends a new token through FBaseHelper when
 * a user is signed in. Otherwise it saves the token in shared preferences under
 * Constants.SHARED_FBTOKEN.
 */
package zennetro.myscarystory.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.StoryViewActivity
import zennetro.myscarystory.databases.FBaseHelper

class AppMessagingService : FirebaseMessagingService(){

    /**
     * Shared by createChannel and the notification builder; both must use the same id or the
     * notification has no channel on Android 8 and later.
     */
    private val CHANNEL_ID: String = "myscarystory_channel_01"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        //Build notification action
        val action = remoteMessage.data["action"]
        // The intent carries only an action and no component, so the system picks the target
        // activity by matching that action string.
        val intent = Intent(action)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // "story_id" arrives as a string and is parsed to Int. A missing key stores a null extra,
        // and a non-numeric value makes toInt throw.
        intent.putExtra(StoryViewActivity.OPEN_STORY_ID_EXTRA, remoteMessage.data["story_id"]?.toInt())
        // FLAG_ONE_SHOT lets this pending intent fire only once, and FLAG_UPDATE_CURRENT puts this
        // message's story into one still unopened. Targeting Android 12 and later needs
        // FLAG_IMMUTABLE (or FLAG_MUTABLE) set, else getActivity throws.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // On Android 8 and later a channel must exist before notify. Creating one with an id that
        // already exists does not duplicate it.
        createChannel()
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body
        Log.d("RECEIVED MESSAGE",
            title + " and " + body + " and " + remoteMessage.data["story_id"] + " and " + remoteMessage.data["action"])
        //Build notification
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 0 means each new notification replaces the one still showing rather than
        // stacking.
        notificationManager.notify(0, builder.build())
    }

    private fun createChannel(){
        // Notification channels exist only from API 26 (Android O), so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                CHANNEL_ID,
                "MyScaryStory Notifications",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.description = "Fast nightmare delivery channel"
            val notificationMan = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationMan.createNotificationChannel(notificationChannel)
        }
    }

    override fun onNewToken(token: String) {
        // token is a non-null String, so this block always runs.
        token?.let {
            if (App.firebaseAuth.currentUser != null){
                FBaseHelper.updateTokenOnFB(token)
            } else {
                //Write in preferences
                val prefs = getSharedPreferences(Constants.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                // apply writes the preference in the background without blocking this callback.
                prefs.edit().putString(Constants.SHARED_FBTOKEN, token).apply()
            }
        }
    }
}
