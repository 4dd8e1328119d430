/*
 * Robolectric tests of the browsing screens of MainActivity and CategoryActivity against the test
 * server. They cover tab switching, the rate prompt counted in shared preferences, the Featured
 * and category lists, Latest, Followed, the loading row of paged lists, and failing requests.
 * Lists are read by forcing a measure and layout at a large exact size so that the wanted rows get
 * view holders. Rows or spinners are then looked up on the laid-out RecyclerView. Several tests
 * replace App.restApi with one aimed at a dead or silent port.
 */
package zennetro.myscarystory

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import okhttp3.OkHttpClient
import zennetro.myscarystory.RetrofitApi.StoryItemModel
import zennetro.myscarystory.TestSupport.idleUntil
import zennetro.myscarystory.TestSupport.postStory
import zennetro.myscarystory.TestSupport.signUp
import zennetro.myscarystory.TestSupport.unique
import zennetro.myscarystory.followed.FollowedAdapter
import zennetro.myscarystory.utils.Constants
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger

/** Start, Featured, a category, Latest and Followed; the loading row of the paged lists; server down. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every call builds a new MainActivity, and each one counts as a launch for the rate prompt.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Taps a bottom navigation tab and runs the fragment transactions, without idling the main looper. */
    private fun tab(a: MainActivity, id: Int) {
        a.findViewById<View>(id).performClick()
        // Commits the tab's fragment change at once, so a fragment added by the tap is found by
        // the next lookup.
        a.supportFragmentManager.executePendingTransactions()
    }

    private fun laidOut(rv: RecyclerView, w: Int = 1080, h: Int = 40000): RecyclerView {
        // The EXACTLY specs force the given size; 40000 px of height leaves room for every row the
        // tests read, up to position 30.
        rv.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        rv.layout(0, 0, w, h)
        return rv
    }

    /**
     * Lays the list out again on every call, so rows bound since the last call are found; the
     * answer is null when that position has no holder.
     */
    private fun row(rv: RecyclerView, pos: Int) = laidOut(rv).findViewHolderForAdapterPosition(pos)?.itemView

    private fun text(rv: RecyclerView, pos: Int, id: Int) = row(rv, pos)?.findViewById<TextView>(id)?.text?.toString()

    /**
     * Counts laid-out rows whose first child is a ProgressBar, which is how the loading row is
     * told from a story row; every child must be a ViewGroup, or the cast throws.
     */
    private fun spinners(rv: RecyclerView) = laidOut(rv).let { (0 until it.childCount).count { i -> (it.getChildAt(i) as ViewGroup).getChildAt(0) is ProgressBar } }

    /** Taps a story row: an interstitial shows first, and the story opens once it is closed. */
    private fun tapOpensStoryAfterAd(a: AppCompatActivity, rv: RecyclerView, id: Int) {
        row(rv, 0)!!.performClick()
        // This is checked before any idling, so a story started straight from the click fails
        // here.
        assertNull(shadowOf(a).peekNextStartedActivity())
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        val open = shadowOf(a).nextStartedActivity
        assertEquals(StoryViewActivity::class.java.name, open.component!!.className)
        assertEquals(id, open.getIntExtra(StoryViewActivity.OPEN_STORY_ID_EXTRA, 0))
    }

    @Test fun startSwitchesTabsAndAsksToRateOnTheFifthLaunch() {
        TestSupport.server()
        App.firebaseAuth.signOut()
        val prefs = app.getSharedPreferences(Constants.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        // Preset to 3, so this start is the fourth launch and the next one the fifth.
        prefs.edit().putInt(Constants.LAUNCH_AMOUNT_COUNT, 3).commit()
        val a = start()
        // 3 + 1 = 4, and below five launches no dialog is shown.
        assertEquals(4, prefs.getInt(Constants.LAUNCH_AMOUNT_COUNT, 0))
        assertNull(ShadowDialog.getLatestDialog())

        val fm = a.supportFragmentManager
        val featured = fm.findFragmentByTag("featured")
        // Visits each tab once, then Home and Latest again; the fragments list keeps the order in
        // which fragments were first added.
        for (t in listOf(R.id.latest, R.id.flow, R.id.profile, R.id.home, R.id.latest)) tab(a, t)
        assertEquals(listOf("featured", "latest", "followed", "register"), fm.fragments.map { it.tag })
        // Going back Home shows the same featured fragment rather than a new one.
        assertSame(featured, fm.findFragmentByTag("featured"))
        // Only the last tab chosen is left unhidden.
        assertEquals(listOf("latest"), fm.fragments.filter { !it.isHidden }.map { it.tag })

        val fifth = start()
        // The fifth launch raises the count to 5 and shows the rate dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.rate_app_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(fifth).peekNextStartedActivity() != null }
        // The positive button opens this package's store page through a market URI.
        assertEquals("market://details?id=${app.packageName}", shadowOf(fifth).nextStartedActivity.dataString)
        start()
        // A sixth launch shows no new dialog, and the count stays at 5.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(5, prefs.getInt(Constants.LAUNCH_AMOUNT_COUNT, 0))

        // recreated (a rotation) on Latest: the restored fragments still switch
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        tab(c.get(), R.id.latest)
        // recreate destroys and rebuilds the activity, with its fragments restored from saved
        // state.
        c.recreate()
        tab(c.get(), R.id.home)
        // Switching Home after recreation must hide the restored Latest fragment, leaving featured
        // as the only one shown.
        assertEquals(listOf("featured"), c.get().supportFragmentManager.fragments.filter { !it.isHidden }.map { it.tag })
    }

    @Test fun featuredShowsTenCategoriesAndTheMostLikedStoriesWithAuthors() {
        TestSupport.server()
        val author = signUp()
        val title = unique("Featured ")
        // 1000 ghosts from a made-up sender put this story ahead of the others in the most-liked
        // list.
        App.restApi.sendGhostsToStory(postStory(title), 1000, unique("fan")).execute()
        val a = start()

        // A width of 40000 with exact specs gives all ten category rows a view holder at once.
        val cats = laidOut(a.findViewById(R.id.categoriesRV), 40000, 2000)
        assertEquals(10, cats.adapter!!.itemCount)
        val rows = (0 until 10).map { cats.findViewHolderForAdapterPosition(it)!!.itemView }
        // Titles follow the categories string array in order, and each row must have an image
        // drawable.
        assertEquals(app.resources.getStringArray(R.array.categories).toList(), rows.map { it.findViewById<TextView>(R.id.categoryTitle).text.toString() })
        rows.forEach { assertNotNull(it.findViewById<ImageView>(R.id.categoryImage).drawable) }

        val rv = a.findViewById<RecyclerView>(R.id.featuredRV)
        idleUntil { text(rv, 0, R.id.featuredItemTitle) == title && text(rv, 0, R.id.featuredItemAuthor) == author.username }
    }

    @Test fun categoryPagesItsStoriesAndOpensOneAfterTheAd() {
        TestSupport.server()
        val author = signUp()
        val first = unique("Murder ")
        // 31 stories go to category 3: this first one, 29 more, and then the one that will be
        // tapped.
        postStory(first, 3)
        repeat(29) { postStory(unique("Murder "), 3) }
        val title = unique("Murder ")
        val id = postStory(title, 3)
        val other = unique("Dream ")
        // A story in category 4 must never appear in this list.
        postStory(other, 4)
        val main = start()
        // The category row at position 3 leads to the category whose stories were posted with 3.
        laidOut(main.findViewById(R.id.categoriesRV), 40000, 2000).findViewHolderForAdapterPosition(3)!!.itemView.performClick()

        // Robolectric only records the intent that MainActivity started, so CategoryActivity is
        // built from that intent here.
        val a = Robolectric.buildActivity(CategoryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(app.getString(R.string.category_murders), a.supportActionBar!!.title)
        val rv = a.findViewById<RecyclerView>(R.id.categoryRV)
        // Row 0 is the newest story, shown with its author's name.
        idleUntil { text(rv, 0, R.id.categoryItemTitle) == title && text(rv, 0, R.id.categoryItemAuthor) == author.username }
        // Row 30 is the oldest of the 31 and shows only once the list holds all of them.
        idleUntil { text(rv, 30, R.id.categoryItemTitle) == first }
        assertFalse((0 until rv.adapter!!.itemCount).any { text(rv, it, R.id.categoryItemTitle) == other })
        tapOpensStoryAfterAd(a, rv, id)
    }

    @Test fun latestPagesTheNewestStoriesAndOpensOneAfterTheAd() {
        TestSupport.server()
        val author = signUp()
        // 31 distinct titles; the last one is posted last, and its id is kept for the tap.
        val titles = (1..31).map { unique("Latest$it ") }
        titles.dropLast(1).forEach { postStory(it) }
        val id = postStory(titles.last())
        val a = start()
        tab(a, R.id.latest)

        val rv = a.findViewById<RecyclerView>(R.id.latestRV)
        // The newest story is at row 0 and the oldest at row 30.
        idleUntil { text(rv, 0, R.id.latestItemTitle) == titles.last() && text(rv, 30, R.id.latestItemTitle) == titles.first() }
        // The meta line joins the author name and the category name; stories posted here without a
        // category argument show category_cursed.
        idleUntil { text(rv, 0, R.id.latestItemData) == app.getString(R.string.latestItemTmp, author.username, app.getString(R.string.category_cursed)) }
        tapOpensStoryAfterAd(a, rv, id)
    }

    @Test fun followedTabShowsTheNoticeSignedOutAndFollowedAuthorsStoriesSignedIn() {
        TestSupport.server()
        val author = signUp()
        // Read now, because later sign-ups change the current user.
        val authorUid = App.firebaseAuth.currentUser!!.uid
        val title = unique("Followed ")
        postStory(title)
        // A second author, whom the follower will not follow.
        signUp()
        postStory(unique("Unfollowed "))
        App.firebaseAuth.signOut()
        var a = start()
        tab(a, R.id.flow)
        // When signed out, Followed shows its notice instead of a list.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.followedUnregisteredContainer).visibility)

        signUp()
        // A third user follows only the first author.
        App.restApi.followUser(App.firebaseAuth.currentUser!!.uid, authorUid).execute()
        a = start()
        tab(a, R.id.flow)
        assertEquals(View.GONE, a.findViewById<View>(R.id.followedUnregisteredContainer).visibility)
        val rv = a.findViewById<RecyclerView>(R.id.followedMainRV)
        idleUntil { text(rv, 0, R.id.followedStoryTitle) == title && text(rv, 0, R.id.followedUserName) == author.username }
        // Only the followed author's story is listed.
        assertEquals(1, rv.adapter!!.itemCount)
        // loading a further page: the loading row and then the page are reported after the stories shown
        val reported = mutableListOf<String>()
        rv.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { reported += "+$start,$count" }
            override fun onItemRangeRemoved(start: Int, count: Int) { reported += "-$start,$count" }
        })
        val more = StoryItemModel("999999", 0, unique("More "), null, 0, authorUid)
        (rv.adapter as FollowedAdapter).apply { setLoadingStatus(true); setLoadingStatus(false); updateData(listOf(more)) }
        // Each change arrives as one range event at position 1, right after the one story shown.
        assertEquals(listOf("+1,1", "-1,1", "+1,1"), reported)
        assertEquals(listOf(title, more.title), (0..1).map { text(rv, it, R.id.followedStoryTitle) })
    }

    @Test fun pagedListsShowALoadingRowUntilThePageArrives() {
        TestSupport.server()
        signUp()
        postStory()
        val a = start()
        for ((tabId, rvId) in listOf(R.id.latest to R.id.latestRV, R.id.flow to R.id.followedMainRV)) {
            tab(a, tabId)
            val rv = a.findViewById<RecyclerView>(rvId)
            // Just after the tab switch, the only item is the loading row.
            assertEquals(1, rv.adapter!!.itemCount)
            assertEquals(1, spinners(rv))
            // The loading row goes once the first page arrives.
            idleUntil { spinners(rv) == 0 }
        }
        // Latest must end with stories in place of the spinner; Followed may end empty, because
        // this user follows nobody.
        assertTrue(a.findViewById<RecyclerView>(R.id.latestRV).adapter!!.itemCount > 0)
    }

    @Test fun featuredToastsWhenTheServerIsDownAlsoAfterTheScreenIsLeftAndPagedListsAskOnce() {
        val calls = AtomicInteger()
        // Counts every request sent through the api aimed at the closed port.
        App.restApi = TestSupport.apiAt(ServerSocket(0).use { it.localPort },
            OkHttpClient.Builder().addInterceptor { calls.incrementAndGet(); it.proceed(it.request()) }.build())
        val a = start()
        // The Featured screen toasts once its request fails.
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.unable_connect_to_server) }
        // Featured's own calls are left out of the count.
        calls.set(0)
        tab(a, R.id.latest)
        Robolectric.buildActivity(CategoryActivity::class.java, Intent(app, CategoryActivity::class.java).putExtra("CATEGORY_ID", 3)).setup()
        TestSupport.settle(1000)
        // One call for Latest and one for the category list, so neither screen retries on its own.
        assertEquals(2, calls.get())
        // A failed page takes the loading row away again.
        assertEquals(0, spinners(a.findViewById(R.id.latestRV)))
        ShadowToast.reset()
        ServerSocket(0).use { hung ->   // answers nothing, then fails the request once the screen is gone
            App.restApi = TestSupport.apiAt(hung.localPort)
            // The activity goes through its whole lifecycle while its request still waits on the
            // silent socket.
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        }
        // The toast still appears after the screen is destroyed.
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.unable_connect_to_server) }
    }
}
