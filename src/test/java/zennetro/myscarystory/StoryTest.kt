/*
 * Robolectric tests of the story screen against the story server, each using a fresh user and
 * story from TestSupport. A screen is either built directly by open or, through readVia, launched
 * as a fragment launches it, with its result handed back to the opener; the watched-list checks
 * depend on that result handling. State lives in App's shared auth, restApi and profile view
 * model, so each test signs up or signs out first, and the retry test swaps restApi and puts it
 * back. Every wait goes through idleUntil, because HTTP and Firebase answers arrive off the main
 * looper.
 */
package zennetro.myscarystory

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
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
import zennetro.myscarystory.databases.SQLiteHelper
import zennetro.myscarystory.utils.UserModel
import zennetro.myscarystory.utils.WatchedStoryModel
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class StoryTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { TestSupport.server() }

    /**
     * Without an intent, one carrying only the story id is built. setup() runs create through
     * resume, so the screen starts loading at once.
     */
    private fun open(id: Int, intent: Intent? = null): StoryViewActivity = Robolectric.buildActivity(StoryViewActivity::class.java,
        intent ?: Intent(app, StoryViewActivity::class.java)
            .putExtra(StoryViewActivity.OPEN_STORY_ID_EXTRA, id)).setup().get()

    /**
     * This gives null only when the view is not in the current layout. The tests treat a non-null
     * svAuthorName as the sign that the loaded story's views are in place.
     */
    private fun Activity.text(id: Int) = findViewById<TextView?>(id)?.text?.toString()

    /** Opens a story as [fragment] does and hands the story screen's result back to it, as leaving the screen does. */
    private fun readVia(main: MainActivity, fragment: Fragment, id: Int): StoryViewActivity {
        // launch starts the activity from the fragment's host, so the started intent is taken from
        // main and replayed into a real StoryViewActivity.
        StoryViewActivity.launch(fragment, id, "t")
        val started = shadowOf(main).nextStartedActivity
        val story = open(id, started)
        // The screen sets its result itself at some point after it starts, so the test waits for
        // it instead of finishing the screen.
        idleUntil { shadowOf(story).resultIntent != null }
        // receiveResult matches the result to main by the request code in started, which lets the
        // launching fragment handle it.
        shadowOf(main).receiveResult(started, shadowOf(story).resultCode, shadowOf(story).resultIntent)
        return story
    }

    private fun user(uid: String): UserModel {
        var u: UserModel? = null
        // A null answer keeps the wait going, so a user who never arrives fails by timeout.
        FBaseHelper.getUserByUID(uid) { u = it }
        idleUntil { u != null }
        return u!!
    }

    /** Signs up a reader with [ghosts] and lets the app's profile view model load them, as on a start while signed in. */
    private fun reader(ghosts: Int): UserModel {
        val r = signUp(ghosts = ghosts)
        App.profileVM.refresh()
        // refresh loads asynchronously; the wait ends only when the view model holds this reader
        // and no longer an earlier user.
        idleUntil { App.profileVM.getCurrentUserViewModel().uid == r.uid }
        return r
    }

    @Test fun readsStoryAndOpenerRecordsItWatched() {
        val author = signUp()
        // The description is saved before the story opens, so the author block can show it.
        FBaseHelper.updateUserOnDatabase(author.apply { description = "Writes at night" })
        val title = unique("Read ")
        val id = postStory(title, text = "The door creaked. ".repeat(40))
        // The comment is sent as the author, which is why the comment row must show the author's
        // name.
        App.restApi.sendComment(id, author.uid, "Brr").execute()
        // Signing out before the main screen starts opens the story in the signed-out state
        // checked below.
        App.firebaseAuth.signOut()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val story = readVia(main, main.supportFragmentManager.findFragmentByTag("featured")!!, id)
        // Waiting on the comment text also covers the comment load, and the other views are read
        // only after it.
        idleUntil { story.text(R.id.svCommentText) == "Brr" }
        assertEquals(title, story.findViewById<com.google.android.material.appbar.CollapsingToolbarLayout>(R.id.svCollapsingToolbar).title)
        assertEquals("The door creaked. ".repeat(40), story.text(R.id.svStoryText))
        assertEquals("0", story.text(R.id.svGhostsCount))
        assertEquals(author.username, story.text(R.id.svAuthorName))
        assertEquals("Writes at night", story.text(R.id.svAuthorDescription))
        assertEquals(author.username, story.text(R.id.svCommentAuthor))
        // signed out: no rate buttons and no comment form
        assertEquals(View.GONE, story.findViewById<View>(R.id.svLayoutRateButtons).visibility)
        assertEquals(View.GONE, story.findViewById<View>(R.id.svAddCommentContainer).visibility)
        // single fails if the row is missing or stored twice. storyId is kept as a string.
        val row = SQLiteHelper(main).getWatchedStories().single { it.storyId == "$id" }
        assertEquals(title to author.username, row.storyTitle to row.storyAuthor)

        // For a story that cannot be loaded, the screen collapses the loading bar to zero height,
        // titles itself STORY DELETED and never adds the author views.
        val gone = open(999_999)
        idleUntil { gone.findViewById<View>(R.id.svLoadingBarLayout).layoutParams.height == 0 }
        assertEquals("STORY DELETED", gone.findViewById<androidx.appcompat.widget.Toolbar>(R.id.svToolbar).title)
        assertEquals(null, gone.findViewById<View?>(R.id.svAuthorName))
    }

    @Test fun watchedListKeepsEachStoryOnce() {
        signUp()
        val id = postStory()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the flow tab is what adds the "followed" fragment, which is looked up by tag
        // after settle.
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.flow
        TestSupport.settle()
        val followed = main.supportFragmentManager.findFragmentByTag("followed")!!
        readVia(main, followed, id)
        readVia(main, main.supportFragmentManager.findFragmentByTag("featured")!!, id)
        // One story read three times, from two different fragments, must still give a single row.
        readVia(main, followed, id)
        assertEquals(1, SQLiteHelper(main).getWatchedStories().count { it.storyId == "$id" })
        // the user's read stories on Firebase answer for the story asked about
        val uid = App.firebaseAuth.currentUser!!.uid
        FBaseHelper.addReadedStory(uid, WatchedStoryModel("$id", "t"))
        val answers = mutableListOf<Boolean>()
        // The answers are compared in the order of the calls: true for the story just added, false
        // for the next id, which this test never marks read.
        for (story in listOf(id, id + 1)) FBaseHelper.checkIsStoryReaded(uid, "$story") { answers += it }
        idleUntil { answers.size == 2 }
        assertEquals(listOf(true, false), answers)
    }

    @Test fun loadErrorShowsRetryAndRetryWorks() {
        signUp()
        val id = postStory(text = "Retry me. ".repeat(70))
        // the story server has no stop(): the app's API is pointed at a closed port (server down), then back
        val server = App.restApi
        // Port 0 binds a free loopback port, and use closes the socket at once, so connections to
        // that port are refused.
        App.restApi = TestSupport.apiAt(ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort })
        val story = open(id)
        val error = story.findViewById<View>(R.id.svErrorLayout)
        idleUntil { error.visibility == View.VISIBLE }
        App.restApi = server
        // The real API is restored before the click, and the click must hide the error view at
        // once, before the text loads.
        story.findViewById<View>(R.id.svRetryButton).performClick()
        assertEquals(View.GONE, error.visibility)
        idleUntil { story.text(R.id.svStoryText) == "Retry me. ".repeat(70) }
    }

    @Test fun ratesWithFiveGhosts() {
        val author = signUp()
        val id = postStory()
        // The reader and the author both start with 100 ghosts, the reader through reader(100) and
        // the author through signUp's default.
        val r = reader(100)
        val story = open(id)
        idleUntil { story.text(R.id.svAuthorName) != null }
        assertEquals(View.VISIBLE, story.findViewById<View>(R.id.svLayoutRateButtons).visibility)
        story.findViewById<View>(R.id.svButton5Ghosts).performClick()
        idleUntil { story.text(R.id.svGhostsCount) == "5" }
        assertEquals(View.GONE, story.findViewById<View>(R.id.svLayoutRateButtons).visibility)
        // Five ghosts move: the author goes from 100 to 105 and the reader from 100 to 95. The
        // users are polled because the Firebase updates land asynchronously.
        idleUntil { user(author.uid!!).availableGhosts == 105 && user(r.uid!!).availableGhosts == 95 }
        assertEquals(5, user(author.uid!!).overallGhosts)
        // Asked with the reader's uid, the server reports the rating from that reader's side: 5
        // likes and isRated true.
        val held = App.restApi.getStoryData(id, r.uid).execute().body()!!
        assertEquals(5 to true, held.likes to held.isRated)
        // rated already: reopened, only the count shows
        val again = open(id)
        idleUntil { again.text(R.id.svGhostsCount) == "5" }
        assertEquals(View.GONE, again.findViewById<View>(R.id.svLayoutRateButtons).visibility)
        // two sends between the same users at about the same time both count
        runBlocking { repeat(2) { FBaseHelper.sendGhosts(r.uid!!, author.uid!!, 1).join() } }
        idleUntil { user(author.uid!!).availableGhosts == 107 && user(r.uid!!).availableGhosts == 93 }
        assertEquals(7, user(author.uid!!).overallGhosts)
    }

    @Test fun rateRefusedWhenSkullsBelowTheGhostsGivenAndOwnStoryNotRatable() {
        val author = signUp()
        val id = postStory()
        val own = open(id)
        idleUntil { own.text(R.id.svAuthorName) != null }
        // The author's own story shows no rate buttons.
        assertEquals(View.GONE, own.findViewById<View>(R.id.svLayoutRateButtons).visibility)
        // Both rounds give too few skulls for the button pressed: -1 for the 1-ghost button and 2
        // for the 5-ghost button. Each must be refused with a toast and leave the count at 0.
        for ((skulls, button) in listOf(-1 to R.id.svButton1Ghosts, 2 to R.id.svButton5Ghosts)) {
            reader(skulls)
            val story = open(id)
            idleUntil { story.text(R.id.svAuthorName) != null }
            // The toast record is cleared so the assertion reads only this round's toast.
            ShadowToast.reset()
            story.findViewById<View>(button).performClick()
            // A refusal changes nothing to wait on, so the test lets the work run for a fixed time
            // instead.
            TestSupport.settle()
            assertEquals(app.getString(R.string.not_enough_skulls), ShadowToast.getTextOfLatestToast())
            assertEquals("0", story.text(R.id.svGhostsCount))
        }
        assertEquals(0, App.restApi.getStoryData(id, null).execute().body()!!.likes)
        // The author's 100 ghosts from signUp are unchanged.
        assertEquals(100, user(author.uid!!).availableGhosts)
    }

    @Test fun commentsAndShowsServerError() {
        signUp()
        val id = postStory()
        val r = reader(100)
        val story = open(id)
        idleUntil { story.text(R.id.svAuthorName) != null }
        // The first child of the comments container holds the rows; with no comments it holds a
        // single placeholder text.
        val rows = story.findViewById<ViewGroup>(R.id.svCommentsContainer).getChildAt(0) as ViewGroup
        assertEquals(app.getString(R.string.empty_comm), (rows.getChildAt(0) as TextView).text)
        val send = story.findViewById<View>(R.id.addCommentImageButton)
        send.performClick()
        // The send button showing again marks the end of the refused send, whose server message
        // becomes the toast.
        idleUntil { send.visibility == View.VISIBLE }
        assertEquals("Missing field: text", ShadowToast.getTextOfLatestToast())
        story.findViewById<TextView>(R.id.addCommentEditText).text = "So scary"
        send.performClick()
        idleUntil { story.text(R.id.svCommentText) == "So scary" }
        assertEquals(View.GONE, story.findViewById<View>(R.id.svAddCommentContainer).visibility)
        // The first comment replaces the placeholder rather than being added after it, leaving
        // exactly one row.
        assertEquals(1, rows.childCount)
        assertEquals(r.username, story.text(R.id.svCommentAuthor))
        assertEquals("So scary", App.restApi.getStoryData(id, null).execute().body()!!.comments.single().text)
    }
}
