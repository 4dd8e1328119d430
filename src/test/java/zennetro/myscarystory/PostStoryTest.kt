/*
 * Robolectric tests of posting a story through PostAStoryActivity's two fragment steps in
 * addStoryContainer. They cover the category dialog, the image picker, the leave prompt, the final
 * text step and the story as stored on the server. They also test the showProgressBar and
 * hideProgressBar view extensions, the 600-character minimum in the final step and in
 * EditStoryActivity, and a final step that survives recreation while its post fails after the step
 * is left. Images go through temp files handed to the picker intent and are checked by reading
 * back the bytes at the stored URL.
 */
package zennetro.myscarystory

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import zennetro.myscarystory.TestSupport.idleUntil
import zennetro.myscarystory.TestSupport.unique
import zennetro.myscarystory.poststory.DoneFragment
import zennetro.myscarystory.poststory.EditStoryActivity
import zennetro.myscarystory.poststory.PostStory1Fragment
import zennetro.myscarystory.poststory.PostStoryFinal
import zennetro.myscarystory.utils.hideProgressBar
import zennetro.myscarystory.utils.showProgressBar
import java.io.File
import java.net.ServerSocket
import java.net.URL

/** Posting a story in PostAStoryActivity, the spinner shown in place of its send icon, and the 600-character minimum of posting and editing. */
@RunWith(RobolectricTestRunner::class)
class PostStoryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Searches depth-first from root: the root itself if it matches, otherwise the first match
     * among the children in order, or null.
     */
    private fun <T : View> find(root: View, cls: Class<T>): T? =
        if (cls.isInstance(root)) cls.cast(root)
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cls) } }

    @Test fun postStoryInTwoStepsShowsDoneAndRefreshesMyStories() {
        TestSupport.server()
        TestSupport.settle()
        val uid = TestSupport.signUp().uid!!
        val a = Robolectric.buildActivity(PostAStoryActivity::class.java).setup().get()
        // Looked up afresh each time, because the container's fragment changes from step to step.
        fun step() = a.supportFragmentManager.findFragmentById(R.id.addStoryContainer)!!
        val first = step().requireView()
        val title = unique("Posted ")
        first.findViewById<EditText>(R.id.postStory1Title).setText(title)
        first.findViewById<EditText>(R.id.postStory1Tags).setText("woods")
        first.findViewById<View>(R.id.postStory1Category).performClick()
        // Picks item 3 of the category dialog's list; the expected label uses entry 3 of the same
        // string array.
        find(ShadowDialog.getLatestDialog().window!!.decorView, ListView::class.java)!!.performItemClick(null, 3, 3)
        val category = app.resources.getStringArray(R.array.categories)[3]
        assertEquals(app.getString(R.string.post_category_tmp, category), first.text(R.id.postStory1Category))
        val bytes = unique("story image ").toByteArray()
        val file = File.createTempFile("story", ".jpg").apply { writeBytes(bytes) }
        // Storage permission is granted before the tap, so tapping the image starts the picker for
        // a result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        first.findViewById<View>(R.id.postStory1Image).performClick()
        // Answers that picker intent with a file Uri, as a gallery would.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        first.findViewById<View>(R.id.postStory1Next).performClick()
        // Waits until step two is in place and its view has been created.
        idleUntil { step() is PostStoryFinal && step().view != null }

        val last = step().requireView()
        assertEquals(title, last.text(R.id.postStoryTitle))
        assertEquals(app.getString(R.string.post_category_tmp, category), last.text(R.id.postStoryCategory))
        // Back on step two asks before leaving instead of going back at once.
        a.onBackPressed()
        val leave = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.exit_wo_story_save), leave.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button keeps the user on step two.
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSupport.settle(50)
        assertTrue(step() is PostStoryFinal)

        // 23 characters repeated 30 times gives 690, which is over the 600 minimum.
        val text = "The woods were silent. ".repeat(30)
        last.findViewById<EditText>(R.id.postStoryText).setText(text)
        assertEquals("690", last.text(R.id.postStoryCounter))
        last.findViewById<View>(R.id.postIconDone).performClick()
        idleUntil { step() is DoneFragment }

        // The story is found among the user's own stories by its unique title.
        val mine = App.restApi.getUserStories(uid).execute().body()!!.single { it.title == title }
        val story = App.restApi.getStoryData(mine.id, null).execute().body()!!
        // Text, tags and category index all reach the server as entered.
        assertEquals(listOf(text, "woods", 3), listOf(story.text, story.tags, story.category))
        // The stored image URL serves exactly the bytes of the picked file.
        assertArrayEquals(bytes, URL(story.postImage).readBytes())
        // Posting also refreshes the shared profile ViewModel's list of the user's stories.
        idleUntil { App.profileVM.userStoriesData.value?.any { it.title == title } == true }
        step().requireView().findViewById<View>(R.id.doneButton).performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun progressBarShownInPlaceOfAViewLeavesItsOwnSize() {
        val box = LinearLayout(app)
        val view = TextView(app).also { box.addView(it) }
        // Lays the box out so the TextView has a measured height.
        TestSupport.layout(box)
        view.showProgressBar()
        // The view is set to GONE and a second child is added to the box.
        assertEquals(listOf(View.GONE, 2), listOf(view.visibility, box.childCount))
        // The new child at index 0 takes the view's measured height, so the row keeps its size.
        assertEquals(view.measuredHeight, box.getChildAt(0).layoutParams.height)
        view.hideProgressBar()
        assertEquals(listOf(View.VISIBLE, 1), listOf(view.visibility, box.childCount))
        // After hiding, the view's layout params are WRAP_CONTENT in both directions.
        assertEquals(listOf(WRAP_CONTENT, WRAP_CONTENT), listOf(view.layoutParams.width, view.layoutParams.height))
    }

    @Test fun storiesShorterThan600CharactersAreRefusedWhenPostingAndEditing() {
        TestSupport.server()
        TestSupport.settle()
        TestSupport.signUp()
        val a = Robolectric.buildActivity(PostAStoryActivity::class.java).setup().get()
        // Goes straight to the final step with the title Short, skipping step one.
        a.supportFragmentManager.beginTransaction()
            .replace(R.id.addStoryContainer, PostStoryFinal.getInstance("Short", "tag", 0, null)).commitNow()
        val post = a.supportFragmentManager.findFragmentById(R.id.addStoryContainer)!!.requireView()
        val done = post.findViewById<View>(R.id.postIconDone)
        post.findViewById<EditText>(R.id.postStoryText).setText("x".repeat(599))
        assertEquals("599", post.text(R.id.postStoryCounter))
        // With 599 characters the done icon is not visible; with 600 it is.
        assertNotEquals(View.VISIBLE, done.visibility)
        post.findViewById<EditText>(R.id.postStoryText).setText("x".repeat(600))
        assertEquals(View.VISIBLE, done.visibility)

        // 11 characters times 60 is 660, over the minimum, so the stored story starts out valid.
        val original = "Old house. ".repeat(60)
        val id = TestSupport.postStory(text = original)
        val edit = Robolectric.buildActivity(EditStoryActivity::class.java, Intent().putExtra("EDIT_STORY_ID", id)).setup().get()
        val text = edit.findViewById<EditText>(R.id.editStoryText)
        idleUntil { text.text.toString() == original }
        // 599 characters and 600 spaces are both refused, so blank text does not count toward the
        // minimum.
        for (short in listOf("x".repeat(599), " ".repeat(600))) {
            ShadowToast.reset()
            text.setText(short)
            shadowOf(edit).clickMenuItem(R.id.edit_story_action_save)
            assertEquals(app.getString(R.string.story_too_short), ShadowToast.getTextOfLatestToast())
        }
        TestSupport.settle()
        // A refused save opens nothing and leaves the server's text unchanged.
        assertNull(shadowOf(edit).nextStartedActivity)
        assertEquals(original, App.restApi.getStoryData(id, null).execute().body()!!.text)
    }

    @Test fun finalStepOutlivesARecreationAndAPostFailingAfterItIsLeft() {
        TestSupport.server()
        TestSupport.signUp()
        val c = Robolectric.buildActivity(PostAStoryActivity::class.java).setup()
        c.get().supportFragmentManager.beginTransaction().replace(R.id.addStoryContainer, PostStoryFinal.getInstance("Kept", "tag", 0, null))
            .addToBackStack(null).commit()
        c.get().supportFragmentManager.executePendingTransactions()
        // After recreation, the step is restored from saved state with its title.
        c.recreate()   // a rotation
        val a = c.get()
        fun step() = a.supportFragmentManager.findFragmentById(R.id.addStoryContainer)!!
        assertEquals("Kept", step().requireView().text(R.id.postStoryTitle))
        ServerSocket(0).use { hung ->   // answers nothing, then fails the post once the step is left
            App.restApi = TestSupport.apiAt(hung.localPort)
            step().requireView().findViewById<EditText>(R.id.postStoryText).setText("x".repeat(600))
            step().requireView().findViewById<View>(R.id.postIconDone).performClick()
            // Leaves the final step while the post is still waiting on the silent socket.
            a.supportFragmentManager.popBackStackImmediate()
        }
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.unable_connect_to_server) }
        // The failure is reported by toast while step one stays shown.
        assertTrue(step() is PostStory1Fragment)
    }
}
