/*
 * Checks, under Robolectric, that the messaging service turns a push into a notification that
 * opens StoryViewActivity for the pushed story id, and decides where a new token is stored. The
 * second push runs on the same service while the first notification is still posted. The token
 * checks depend on their order: while a user is signed in, the token is awaited on that user's
 * Firebase record, and after sign-out it must be in the app's shared preferences.
 */
package zennetro.myscarystory

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zennetro.myscarystory.TestSupport.idleUntil
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.utils.AppMessagingService
import zennetro.myscarystory.utils.Constants

/** AppMessagingService: a push message becomes a notification opening the story; new tokens are kept. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test fun messageOpensStoryAndNewTokenIsKept() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(AppMessagingService::class.java).create().get()
        // The gcm.n.* entries make the Bundle a notification message with a title and body, and
        // action and story_id are its data payload; RemoteMessage wraps the Bundle directly.
        fun push(storyId: String) = service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "A new story"); putString("gcm.n.body", "Read it at night")
            putString("action", "zennetro.myscarystory.OPEN_STORY"); putString("story_id", storyId)
        }))
        push("42")
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("A new story", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Read it at night", notification.extras.getString(Notification.EXTRA_TEXT))
        val intent = shadowOf(notification.contentIntent).savedIntent
        // The default of 0 makes a missing extra fail; the string "42" must arrive in the intent
        // as the int 42.
        assertEquals(42, intent.getIntExtra(StoryViewActivity.OPEN_STORY_ID_EXTRA, 0))
        assertEquals(StoryViewActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // a second push while the first is unopened opens its own story
        push("43")
        // Calling single() again means the second push must leave one notification, not two, and
        // its intent must carry 43 rather than the 42 of the notification it replaced.
        val second = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(43, shadowOf(second.contentIntent).savedIntent.getIntExtra(StoryViewActivity.OPEN_STORY_ID_EXTRA, 0))

        val uid = TestSupport.signUp().uid!!
        service.onNewToken("token-signed-in")
        var saved: String? = null
        // The lookup answers through a callback, so it is issued again each round until the
        // callback has seen the new token.
        idleUntil { FBaseHelper.getUserByUID(uid) { saved = it?.fbToken }; saved == "token-signed-in" }
        App.firebaseAuth.signOut()
        service.onNewToken("token-signed-out")
        val prefs = app.getSharedPreferences(Constants.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        assertEquals("token-signed-out", prefs.getString(Constants.SHARED_FBTOKEN, null))
    }
}
