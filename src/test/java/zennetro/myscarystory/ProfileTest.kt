/*
 * Robolectric tests of the signed-in user's own profile on MainActivity's profile tab. There a
 * LoginContainerFragment tagged register holds ProfileFragment or ProfileEditFragment in its child
 * fragment manager. signedInUser creates the user, lets a setup step change the record, writes it
 * back and then refreshes the shared App.profileVM, so setup always runs before the refresh the
 * profile reads from. Helpers find the shown child fragment, the pager's pages, dialog rows and
 * started activities, and read the user record back through FBaseHelper. The tests check both the
 * views and the stored data.
 */
package zennetro.myscarystory

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import zennetro.myscarystory.RetrofitApi.ReceivedRateModel
import zennetro.myscarystory.TestSupport.idleUntil
import zennetro.myscarystory.TestSupport.layout
import zennetro.myscarystory.TestSupport.rows
import zennetro.myscarystory.TestSupport.unique
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.databases.SQLiteHelper
import zennetro.myscarystory.dialogs.FollowersDialog
import zennetro.myscarystory.dialogs.RatedDialog
import zennetro.myscarystory.dialogs.ReceivedDialog
import zennetro.myscarystory.main_fragments.LoginContainerFragment
import zennetro.myscarystory.poststory.EditStoryActivity
import zennetro.myscarystory.profile.ProfileEditFragment
import zennetro.myscarystory.profile.ProfileFragment
import zennetro.myscarystory.user_fragments.UserStoriesFragment
import zennetro.myscarystory.user_fragments.UserWatchedFragment
import zennetro.myscarystory.utils.RequestWrapper
import zennetro.myscarystory.utils.UserModel
import java.io.File
import java.net.URL
import java.time.Duration

/** The signed-in user's own profile: its data, tabs, dialogs, skulls, editing, and editing a story from My stories. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A new signed-in user; [setup] runs before the profile and stories load, as at the app's start. */
    private fun signedInUser(ghosts: Int = 100, setup: (UserModel) -> Unit = {}): UserModel {
        TestSupport.server()
        TestSupport.settle() // lets loads of an earlier test's user end first
        val user = TestSupport.signUp(ghosts = ghosts)
        setup(user)
        // Writes back what setup changed, so the refresh below reads it.
        FBaseHelper.updateUserOnDatabase(user)
        // Refreshes profile and stories in the shared ViewModel, which outlives any one activity.
        App.profileVM.refresh()
        App.profileVM.refreshStories()
        return user
    }

    private fun openProfile(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the item the way a tap would brings up the register container.
        a.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.profile
        // Waits until the container's child is a ProfileFragment whose view has been made.
        idleUntil { shown(a) is ProfileFragment && shown(a)?.view != null }
        return a
    }

    private fun container(a: MainActivity) = a.supportFragmentManager.findFragmentByTag("register") as LoginContainerFragment
    private fun shown(a: MainActivity): Fragment? = container(a).childFragmentManager.findFragmentById(R.id.loginContainerId)
    /**
     * Throws if nothing is shown.
     */
    private fun profile(a: MainActivity) = shown(a)!!.requireView()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private inline fun <reified F : Fragment> page(a: MainActivity): View {
        layout(a.window.decorView) // the pager adds its pages on measure
        // Exactly one page fragment of type F must exist, otherwise single throws.
        return container(a).childFragmentManager.fragments.filterIsInstance<F>().single().requireView()
    }

    private fun dialogRows(a: MainActivity, cls: Class<out DialogFragment>): List<View> {
        var found = listOf<View>()
        // Each poll's result is kept in found, so the rows returned belong to the check that
        // passed; the list stays empty until the dialog fragment has a view with rows.
        idleUntil { found = container(a).childFragmentManager.fragments.singleOrNull { cls.isInstance(it) }?.view?.let { rows(it) } ?: listOf(); found.isNotEmpty() }
        return found
    }

    private fun record(uid: String): UserModel? {
        var user: UserModel? = null
        var done = false
        // FBaseHelper answers through a callback; done separates a missing record, which gives
        // null, from no answer yet.
        FBaseHelper.getUserByUID(uid) { user = it; done = true }
        idleUntil { done }
        return user
    }

    /** The next activity started from [a] of class [cls] (others started before it are skipped). */
    private fun opened(a: Activity, cls: Class<*>): Intent {
        var intent: Intent? = null
        // Drains started intents in order until one matches; any skipped on the way are consumed
        // and lost to later checks.
        idleUntil { intent = generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; intent != null }
        return intent!!
    }

    /** Grants storage access, taps [image] and answers the picker with a new file; answers the file's bytes. */
    private fun pickImage(a: Activity, image: View): ByteArray {
        val bytes = unique("image bytes ").toByteArray()
        val file = File.createTempFile("pick", ".png").apply { writeBytes(bytes) }
        // Granted first, so the tap starts the picker for a result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        image.performClick()
        // Answers the picker's intent with the file's Uri, as a gallery would.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return bytes
    }

    @Test fun ownProfileShowsUserDataAndBothTabs() {
        val title = unique("Mine ")
        // A made-up image URL; the test checks only that it appears in the drawee controller's
        // description.
        val image = "http://127.0.0.1:1/images/${unique("me")}.png"
        val user = signedInUser(ghosts = 77) {
            // Set on the record before the profile loads, so the header shows these values.
            it.description = "Night owl"; it.overallGhosts = 12; it.followersCount = 3; it.imageUri = image
            TestSupport.postStory(title)
        }
        // A watched entry written to the local SQLite store, which the Watched tab lists.
        SQLiteHelper(app).insertWatchedFull(5, "Seen tale", "Ann", "")
        val a = openProfile()
        val v = profile(a)
        idleUntil { v.text(R.id.profileName) == user.username }
        assertEquals("Night owl", v.text(R.id.profileAboutMeText))
        assertEquals("12", v.text(R.id.profileRatingCount))
        assertEquals("3", v.text(R.id.profileFollowersCount))
        // The skull count comes from the ghosts given at sign-up.
        assertEquals("77", v.text(R.id.profileSkullCount))
        assertTrue(v.findViewById<SimpleDraweeView>(R.id.profileImage).controller.toString().contains(image))
        val tabs = v.findViewById<TabLayout>(R.id.profileTabs)
        assertEquals(listOf("My stories", "Watched"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val stories = page<UserStoriesFragment>(a)
        // My stories lists the story posted during setup, and only that one.
        idleUntil { rows(stories).map { it.text(R.id.storyItemTitle) } == listOf(title) }
        val watched = rows(page<UserWatchedFragment>(a)).single()
        assertEquals("Seen tale", watched.text(R.id.storyItemTitle))
        // The second line of a watched row shows the author through the by string.
        assertEquals(app.getString(R.string.by, "Ann"), watched.text(R.id.storyItemLikes))
        // My stories' view made anew (as from the back stack): a load error shows its retry on the new view only
        val mine = container(a).childFragmentManager.fragments.filterIsInstance<UserStoriesFragment>().single()
        // Detaching and attaching again destroys the fragment's view and builds a new one, while
        // the fragment itself stays.
        mine.parentFragmentManager.beginTransaction().detach(mine).commitNow()
        mine.parentFragmentManager.beginTransaction().attach(mine).commitNow()
        (App.profileVM.userStoriesError as MutableLiveData).value = true
        // The retry button must sit in the new view, not in the detached one.
        assertSame(mine.view, mine.retryButton.parent)
    }

    @Test fun profileDialogsListRatedStoriesFollowersAndRatingsReceived() {
        TestSupport.server()
        val other = TestSupport.signUp()
        val theirTitle = unique("Theirs ")
        val theirStory = TestSupport.postStory(theirTitle)
        val myTitle = unique("Mine ")
        var myStory = 0
        val me = signedInUser { myStory = TestSupport.postStory(myTitle) }
        App.restApi.sendGhostsToStory(theirStory, 5, me.uid).execute()
        App.restApi.sendGhostsToStory(myStory, 1, other.uid).execute()
        App.restApi.followUser(other.uid, me.uid).execute()
        val a = openProfile()
        val v = profile(a)

        v.findViewById<View>(R.id.profileLayoutRated).performClick()
        val rated = dialogRows(a, RatedDialog::class.java).single()
        assertEquals(theirTitle, rated.text(R.id.storyItemTitle))
        assertEquals("5", rated.text(R.id.storyItemLikes))

        v.findViewById<View>(R.id.profileLayoutFollowers).performClick()
        // the list attached before the followers arrive is told of them
        container(a).childFragmentManager.executePendingTransactions()
        var told = false
        container(a).childFragmentManager.fragments.filterIsInstance<FollowersDialog>().single().requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { told = true } })
        val follower = dialogRows(a, FollowersDialog::class.java).single()
        assertTrue(told)
        // Idles 100 ms at a time until the follower's name, loaded separately from the row, is
        // bound.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); follower.text(R.id.itemFollowersText) == other.username }
        follower.performClick()
        // Tapping a follower opens their profile by uid.
        assertEquals(other.uid, opened(a, ShowProfileActivity::class.java).getStringExtra("SHOW_PROFILE_USERID"))

        v.findViewById<View>(R.id.profileReceivedContainer).performClick()
        val received = dialogRows(a, ReceivedDialog::class.java).single()
        assertEquals(myTitle, received.text(R.id.receivedItemTitle))
        // Ratings received list my story with the 1 ghost given to it.
        assertEquals("1", received.text(R.id.receivedItemLikes))
        idleUntil { received.text(R.id.receivedUserName) == other.username }
        // the row reused for a rating whose rater has no record drops the earlier name
        val list = received.parent as RecyclerView
        (list.adapter as ReceivedDialog.ReceivedRecyclerAdapter).swapList(listOf(ReceivedRateModel(unique("gone"), myTitle, 2)))
        val reused = rows(list).single()
        TestSupport.settle()
        // The single row comes back as the same view, showing the new amount and an empty name.
        assertEquals(listOf(received, "2", ""), listOf(reused, reused.text(R.id.receivedItemLikes), reused.text(R.id.receivedUserName)))
    }

    @Test fun rewardedAdAddsTwentySkullsToTheUserRecord() {
        val me = signedInUser(ghosts = 30)
        val a = openProfile()
        val v = profile(a)
        // Waits for the 30 skulls given at sign-up before the ad is watched.
        idleUntil { v.text(R.id.profileSkullCount) == "30" }
        v.findViewById<View>(R.id.profileAddSkulls).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.ads_to_skulls_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { v.text(R.id.profileSkullCount) == "50" }
        // The record read back through FBaseHelper holds the new total, not only the view.
        assertEquals(50, record(me.uid!!)!!.availableGhosts)
        // the next ad is loaded when one closes
        v.findViewById<View>(R.id.profileAddSkulls).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A second ad also works, so the next one was ready: 50 + 20 = 70.
        idleUntil { v.text(R.id.profileSkullCount) == "70" }
    }

    @Test fun editProfileSavesNameAndAboutThenAllThreeWithANewImage() {
        val me = signedInUser()
        val a = openProfile()
        idleUntil { profile(a).text(R.id.profileName) == me.username }
        shadowOf(a).clickMenuItem(R.id.profileEdit)
        idleUntil { shown(a) is ProfileEditFragment && shown(a)?.view?.text(R.id.editProfileUsername) == me.username }
        val edit = profile(a)
        val name = unique("renamed")
        edit.findViewById<EditText>(R.id.editProfileUsername).setText(name)
        val about = edit.findViewById<EditText>(R.id.editProfileDescription)
        // Seven lines are typed; the field keeps the first five.
        about.setText("1\n2\n3\n4\n5\n6\n7")
        assertEquals("1\n2\n3\n4\n5", about.text.toString())
        // 1\n2\n3\n4\n5 is five digits and four line breaks, nine characters in all.
        assertEquals("9", edit.text(R.id.editProfileTextDescCount))
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.editProfileTextDescCount).visibility)
        edit.findViewById<View>(R.id.editProfileButtonSave).performClick()
        // Saving returns to ProfileFragment, which shows the new name.
        idleUntil { shown(a) is ProfileFragment && shown(a)?.view?.text(R.id.profileName) == name }
        assertEquals("1\n2\n3\n4\n5", profile(a).text(R.id.profileAboutMeText))
        assertEquals(name, record(me.uid!!)!!.username)
        // Both fields reached the stored record.
        assertEquals("1\n2\n3\n4\n5", record(me.uid!!)!!.description)

        shadowOf(a).clickMenuItem(R.id.profileEdit)
        idleUntil { shown(a) is ProfileEditFragment && shown(a)?.view?.text(R.id.editProfileUsername) == name }
        val newName = unique("Barbara ")
        profile(a).findViewById<EditText>(R.id.editProfileUsername).setText(newName)
        profile(a).findViewById<EditText>(R.id.editProfileDescription).setText("Haunts the attic")
        // The second edit changes name, description and image at once.
        val bytes = pickImage(a, profile(a).findViewById(R.id.editProfileImage))
        profile(a).findViewById<View>(R.id.editProfileButtonSave).performClick()
        idleUntil { shown(a) is ProfileFragment && shown(a)?.view?.text(R.id.profileName) == newName }
        assertEquals("Haunts the attic", profile(a).text(R.id.profileAboutMeText))
        val saved = record(me.uid!!)!!
        // The header loads the image URL that is stored on the record.
        assertTrue(profile(a).findViewById<SimpleDraweeView>(R.id.profileImage).controller.toString().contains(saved.imageUri!!))
        // That URL serves exactly the bytes picked.
        assertArrayEquals(bytes, URL(saved.imageUri).readBytes())
        assertEquals(newName, saved.username)
        assertEquals("Haunts the attic", saved.description)
    }

    @Test fun editMyStoryFromMyStoriesSavesTextAndImage() {
        val title = unique("Mine ")
        var id = 0
        signedInUser { id = TestSupport.postStory(title) }
        val a = openProfile()
        val stories = page<UserStoriesFragment>(a)
        idleUntil { rows(stories).isNotEmpty() }
        // The edit icon on the story row starts EditStoryActivity.
        rows(stories).single().findViewById<View>(R.id.storyItemEdit).performClick()
        // Built from the intent the profile started.
        val edit = Robolectric.buildActivity(EditStoryActivity::class.java, opened(a, EditStoryActivity::class.java)).setup().get()
        val text = edit.findViewById<EditText>(R.id.editStoryText)
        // Waits for the stored story text to load into the editor.
        idleUntil { text.text.toString() == "Dark night. ".repeat(60) }
        // 14 characters times 50 is 700, which the counter shows.
        val newText = "A new ending. ".repeat(50)
        text.setText(newText)
        assertEquals("700", edit.findViewById<TextView>(R.id.editStoryCounter).text.toString())
        val bytes = pickImage(edit, edit.findViewById(R.id.editStoryFullImage))
        shadowOf(edit).clickMenuItem(R.id.edit_story_action_save)
        // Saving opens the edited story in StoryViewActivity by its id.
        assertEquals(id, opened(edit, StoryViewActivity::class.java).getIntExtra(StoryViewActivity.OPEN_STORY_ID_EXTRA, 0))
        val story = App.restApi.getStoryData(id, null).execute().body()!!
        assertEquals(newText, story.text)
        // Both the text and the image are stored on the server.
        assertArrayEquals(bytes, URL(story.postImage).readBytes())
    }

    @Test fun profileLoadErrorShowsReloadDialogWhoseRetryLoadsTheProfile() {
        val me = signedInUser()
        val a = openProfile()
        idleUntil { profile(a).text(R.id.profileName) == me.username }
        // What the repository posts when the user record can't be read.
        (App.profileVM.userProfileLiveData as MutableLiveData).value = RequestWrapper(null, true)
        // Posting the error shows a dialog at once.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        me.username = unique("reloaded")
        // Changes the stored name so that a reload can be told apart from the old data.
        FBaseHelper.updateUserOnDatabase(me)
        dialog.findViewById<View>(R.id.reloadButtonRetry).performClick()
        // Retry closes the dialog and loads the profile again, which then shows the new name.
        assertFalse(dialog.isShowing)
        idleUntil { profile(a).text(R.id.profileName) == me.username }
    }
}
