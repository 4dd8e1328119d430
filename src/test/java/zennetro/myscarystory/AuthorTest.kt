/*
 * Robolectric tests of ShowProfileActivity opened for another user through the SHOW_PROFILE_USERID
 * extra, each run against the test server that start brings up. One test fills an author's record
 * and stories, then checks the header, the newest-first story list and that a row opens
 * StoryViewActivity. The other follows, then unfollows on a second visit. tapWhileDownThenUp swaps
 * the shared App.restApi for one aimed at a dead port and then puts the saved one back, so every
 * tap checks the failure path before the real request.
 */
package zennetro.myscarystory

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import zennetro.myscarystory.TestSupport.idleUntil
import zennetro.myscarystory.TestSupport.postStory
import zennetro.myscarystory.TestSupport.signUp
import zennetro.myscarystory.TestSupport.unique
import zennetro.myscarystory.databases.FBaseHelper
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AuthorTest {
    @Before fun start() { TestSupport.server() }

    /**
     * Builds and runs the activity through setup, so onCreate, onStart and onResume have all run
     * before any view is read.
     */
    private fun profile(uid: String) = Robolectric.buildActivity(ShowProfileActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ShowProfileActivity::class.java).putExtra("SHOW_PROFILE_USERID", uid)).setup().get()

    private fun ShowProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps [button] with the server down (a toast, the button back as it was), then with the server up. */
    private fun tapWhileDownThenUp(p: ShowProfileActivity, button: Button) {
        // The working api is kept so it can be restored after the failing tap.
        val up = App.restApi
        val before = button.text.toString() to p.text(R.id.spFollowersCountText)
        // ServerSocket(0) binds a free port and use closes it again, so the api points at a port
        // where nothing listens and the call fails.
        App.restApi = TestSupport.apiAt(ServerSocket(0).use { it.localPort })
        button.performClick()
        // Waits until the button is enabled; the checks below expect the failed call to have been
        // handled by then.
        idleUntil { button.isEnabled }
        // Label and follower count are compared as a pair, so a failed follow or unfollow must
        // change neither of them.
        assertEquals(before, button.text.toString() to p.text(R.id.spFollowersCountText))
        assertEquals(p.getString(R.string.unable_connect_to_server), ShadowToast.getTextOfLatestToast())
        App.restApi = up
        button.performClick()
        idleUntil { button.isEnabled }
    }

    @Test fun showsAuthorProfileAndOpensTheirStory() {
        val author = signUp()
        // The description and overallGhosts written here to the record are what the header is
        // later expected to show.
        FBaseHelper.updateUserOnDatabase(author.apply { description = "Teller of tales"; overallGhosts = 7 })
        val first = unique("First ")
        val second = unique("Second ")
        postStory(first)
        val id = postStory(second)
        // Signed out, the viewer is not the author, so the follow button stays invisible.
        App.firebaseAuth.signOut()
        val p = profile(author.uid!!)
        val list = p.findViewById<RecyclerView>(R.id.spRecyclerView)
        idleUntil { list.adapter?.itemCount == 2 }
        // Expected in the order username, description, overall ghosts, followers; the followers
        // count is 0 because nobody follows the new author.
        assertEquals(listOf(author.username, "Teller of tales", "7", "0"),
            listOf(R.id.spUsernameText, R.id.spUserDescription, R.id.spOverallGhosts, R.id.spFollowersCountText).map { p.text(it) })
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition answers null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Row 0 holds the second story posted, so the list is newest first.
        assertEquals(second, row.findViewById<TextView>(R.id.spListTitle).text.toString())
        assertEquals(View.INVISIBLE, p.findViewById<View>(R.id.spButtonFollow).visibility)
        row.performClick()
        val opened = shadowOf(p).nextStartedActivity
        assertEquals(StoryViewActivity::class.java.name, opened.component!!.className)
        assertEquals(id, opened.getIntExtra(StoryViewActivity.OPEN_STORY_ID_EXTRA, 0))
    }

    @Test fun followsAndUnfollows() {
        val author = signUp()
        // The fan signs up last and stays the current user, so the profile is seen by the fan.
        val fan = signUp()
        val p = profile(author.uid!!)
        val button = p.findViewById<Button>(R.id.spButtonFollow)
        idleUntil { p.text(R.id.spFollowersCountText) == "0" }
        // Lets main-looper work delayed by up to 400 ms run before the button's state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.VISIBLE to "Follow", button.visibility to button.text.toString())
        tapWhileDownThenUp(p, button)
        assertEquals("Unfollow" to "1", button.text.toString() to p.text(R.id.spFollowersCountText))
        // The server must also record the fan as subscribed, not only the button.
        assertEquals(true, App.restApi.checkIsUserSubscribed(fan.uid, author.uid).execute().body()!!.subscribed)

        // a new visit learns the subscription from the server
        val again = profile(author.uid!!)
        val button2 = again.findViewById<Button>(R.id.spButtonFollow)
        // This activity starts fresh, so both the count and the label must come from the server.
        idleUntil { again.text(R.id.spFollowersCountText) == "1" && button2.text.toString() == "Unfollow" }
        tapWhileDownThenUp(again, button2)
        assertEquals("Follow" to "0", button2.text.toString() to again.text(R.id.spFollowersCountText))
        assertEquals(false, App.restApi.checkIsUserSubscribed(fan.uid, author.uid).execute().body()!!.subscribed)
    }
}
