/*
 * Robolectric tests that drive MainActivity's Profile tab through the account screens and check
 * both the screen reached and what Firebase Auth and the database hold afterwards. Each test makes
 * its own users with unique names through TestSupport, so no test depends on another's data. Waits
 * go through idleUntil, because Firebase and server replies come back after the main looper has
 * been idled.
 */
package zennetro.myscarystory

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import zennetro.myscarystory.TestSupport.idleUntil
import zennetro.myscarystory.TestSupport.unique
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.main_fragments.LoginContainerFragment
import zennetro.myscarystory.profile.ProfileFragment
import zennetro.myscarystory.register.LoginByEmailFragment
import zennetro.myscarystory.register.RegisterByEmailFragment
import zennetro.myscarystory.register.RegisterMainFragment
import zennetro.myscarystory.register.UpdateUserAfterSingUpFragment
import zennetro.myscarystory.user_fragments.UserStoriesFragment
import zennetro.myscarystory.utils.UserModel
import java.io.File
import java.net.ServerSocket
import java.net.URL

/** Sign-up, log-in, Google sign-in, first setup and log-out, all from MainActivity's Profile tab. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before fun start() { TestSupport.server() }

    /** Starts MainActivity, taps the Profile tab and answers the screen shown in it. */
    private fun openProfileTab(): Fragment {
        // setup() runs the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.profile
        // Idling the main looper runs the fragment work the tab change queued.
        shadowOf(Looper.getMainLooper()).idle()
        return screen()!!
    }

    /**
     * The Profile tab holds a LoginContainerFragment tagged "register" whose child container shows
     * the current screen; the cast throws if that fragment is missing.
     */
    private fun screen(): Fragment? = (activity.supportFragmentManager.findFragmentByTag("register") as LoginContainerFragment)
        .childFragmentManager.findFragmentById(R.id.loginContainerId)

    /**
     * Waits until the shown screen has type T, then returns it cast.
     */
    private inline fun <reified T : Fragment> waitFor(): T { idleUntil { screen() is T }; return screen() as T }

    /**
     * The looper is idled after the click so any work the listener posted has run before the next
     * step.
     */
    private fun Fragment.click(id: Int) { requireView().findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /** Fills the fields, taps [button] and answers the toast it brought, if any. */
    private fun Fragment.submit(button: Int, vararg fields: Pair<Int, String>): String? {
        // Toasts are reset first, so the answer comes from this tap alone and is null when the tap
        // shows none.
        ShadowToast.reset()
        fields.forEach { (id, text) -> requireView().findViewById<EditText>(id).setText(text) }
        click(button)
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * p2 defaults to p1, so the passwords match unless a test gives another.
     */
    private fun Fragment.register(email: String, p1: String = "secret1", p2: String = p1) =
        submit(R.id.buttonRegister, R.id.email to email, R.id.password1 to p1, R.id.password2 to p2)
    private fun Fragment.logIn(email: String, password: String) = submit(R.id.buttonLogin, R.id.email to email, R.id.password to password)

    /**
     * Signing out first makes the Profile tab open on the sign-in screens.
     */
    private fun emailForm(): Fragment { App.firebaseAuth.signOut(); openProfileTab().click(R.id.signInByMail); return waitFor<RegisterByEmailFragment>() }
    private fun loginForm(): Fragment { App.firebaseAuth.signOut(); openProfileTab().click(R.id.buttonLoginByEmail); return waitFor<LoginByEmailFragment>() }

    private fun stored(uid: String): UserModel? {
        var user: UserModel? = null; var done = false
        // The read is asynchronous, so the looper is idled until the callback has run.
        FBaseHelper.getUserByUID(uid) { user = it; done = true }
        idleUntil { done }
        return user
    }

    private fun s(id: Int) = activity.getString(id)

    @Test fun registerByEmailCreatesAccountAndProfileThenFirstSetupAlsoAfterARecreation() {
        val email = unique("reg") + "@example.com"
        emailForm().requireView().findViewById<EditText>(R.id.email).setText(email)
        controller.recreate()   // a rotation keeps the form and what was typed
        activity = controller.get()
        val form = waitFor<RegisterByEmailFragment>()
        assertEquals(email, form.text(R.id.email))
        form.register(email)
        waitFor<UpdateUserAfterSingUpFragment>()
        val user = App.firebaseAuth.currentUser!!
        assertEquals(email, user.email)
        // A new account's database record must start with 100 ghosts and the sign-up email.
        assertEquals(100, stored(user.uid)!!.availableGhosts)
        assertEquals(email, stored(user.uid)!!.email)
    }

    /**
     * Sign-up refusals first, then first-setup nickname refusals for one new account.
     */
    @Test fun signUpChecks() {
        val other = TestSupport.signUp()
        val form = emailForm()
        // Each refused attempt must answer with its own toast text and stay on the form.
        assertEquals(s(R.string.fill_all_fields), form.register("", "secret1"))
        assertEquals(s(R.string.email_not_valid), form.register("not-an-email", "secret1"))
        assertEquals(s(R.string.pasword_not_match), form.register(unique("m") + "@example.com", "secret1", "secret2"))
        // TestSupport.signUp users log in as their username at example.com, so this email is
        // already taken.
        assertTrue(form.register("${other.username}@example.com")!!.contains("already in use"))
        // None of the refusals may sign anyone in or leave the register button disabled.
        assertNull(App.firebaseAuth.currentUser)
        assertTrue(screen() is RegisterByEmailFragment && form.requireView().findViewById<View>(R.id.buttonRegister).isEnabled)

        form.register(unique("n") + "@example.com")
        val setup = waitFor<UpdateUserAfterSingUpFragment>()
        val uid = App.firebaseAuth.currentUser!!.uid
        val done = setup.requireView().findViewById<View>(R.id.newUserButtonDone)
        setup.requireView().findViewById<EditText>(R.id.newUserNickname).setText("ab")
        // A two-character nickname keeps Done hidden.
        assertEquals(View.INVISIBLE, done.visibility)
        setup.submit(R.id.newUserButtonDone, R.id.newUserNickname to "ab  ")   // Done shows, but only 2 characters count
        TestSupport.settle()
        assertTrue(screen() is UpdateUserAfterSingUpFragment)
        setup.submit(R.id.newUserButtonDone, R.id.newUserNickname to other.username!!)
        idleUntil { ShadowToast.getTextOfLatestToast() == s(R.string.username_exists) }
        TestSupport.settle()
        assertTrue(screen() is UpdateUserAfterSingUpFragment)
        // Both refused nicknames leave the stored username at "Undefined".
        assertEquals("Undefined", stored(uid)!!.username)
    }

    /** The titles the My stories tab lists, or null while its spinner shows. */
    private fun myStories(): Set<String>? {
        TestSupport.layout(activity.window.decorView) // the pager adds its pages on measure
        val page = (activity.supportFragmentManager.findFragmentByTag("register") as LoginContainerFragment)
            .childFragmentManager.fragments.filterIsInstance<UserStoriesFragment>().lastOrNull()?.view ?: return null
        // Still loading while the spinner is anything but GONE.
        if (page.findViewById<View>(R.id.userStoriesLoading).visibility != View.GONE) return null
        return TestSupport.rows(page).map { it.findViewById<TextView>(R.id.storyItemTitle).text.toString() }.toSet()
    }

    @Test fun logInByEmailShowsProfileAndMyStoriesAlsoAfterLogOutAndAnotherLogIn() {
        val user = TestSupport.signUp()
        // Two stories for the first user and one for a second, so the check sees that My stories
        // lists only the signed-in user's own.
        val titles = setOf(unique("First "), unique("Second ")).onEach { TestSupport.postStory(it) }
        val other = TestSupport.signUp()
        val otherTitle = unique("Other ")
        TestSupport.postStory(otherTitle)
        loginForm().logIn("${user.username}@example.com", "secret1")
        var profile = waitFor<ProfileFragment>()
        // Waits until both the name and the exact set of that user's titles are shown.
        idleUntil { profile.text(R.id.profileName) == user.username && myStories() == titles }

        // Log-out goes through the profile options menu.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.profileLogout))
        waitFor<RegisterMainFragment>().click(R.id.buttonLoginByEmail)
        // Logging in as another user must replace the first user's name and stories, not add to
        // them.
        waitFor<LoginByEmailFragment>().logIn("${other.username}@example.com", "secret1")
        profile = waitFor<ProfileFragment>()
        idleUntil { profile.text(R.id.profileName) == other.username && myStories() == setOf(otherTitle) }
    }

    @Test fun logInChecks() {
        val user = TestSupport.signUp()
        val form = loginForm()
        assertEquals(s(R.string.fill_all_fields), form.logIn("${user.username}@example.com", "   "))
        assertEquals(s(R.string.email_not_valid), form.logIn(user.username!!, "secret1"))
        assertTrue(form.logIn("${user.username}@example.com", "wrong1")!!.contains("password is invalid"))
        assertNull(App.firebaseAuth.currentUser)
        assertTrue(screen() is LoginByEmailFragment && form.requireView().findViewById<View>(R.id.buttonLogin).isEnabled)
    }

    /**
     * Signs out first so the Google button is shown.
     */
    private fun googleSignIn(email: String, name: String) {
        App.firebaseAuth.signOut()
        openProfileTab().click(R.id.signInByGoogle)
        // The Google sign-in screen is not run; its started intent is answered with a result
        // carrying the email and display name.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, email).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, name))
    }

    @Test fun googleSignInNewUserGetsProfileAndFirstSetupReturningUserTheProfile() {
        val email = unique("g") + "@gmail.com"
        val name = unique("Grim ")
        googleSignIn(email, name)
        // A new Google user lands on first setup with the nickname filled from the display name.
        assertEquals(name, waitFor<UpdateUserAfterSingUpFragment>().text(R.id.newUserNickname))
        val uid = App.firebaseAuth.currentUser!!.uid
        assertEquals(email, stored(uid)!!.email)

        // Signing in again with the same email goes straight to the profile and keeps the same
        // uid.
        googleSignIn(email, name)
        val profile = waitFor<ProfileFragment>()
        idleUntil { profile.text(R.id.profileName) == name }
        assertEquals(uid, App.firebaseAuth.currentUser!!.uid)
    }

    @Test fun firstSetupSavesNicknameAndUploadedImageThenShowsProfile() {
        emailForm().register(unique("fs") + "@example.com")
        val setup = waitFor<UpdateUserAfterSingUpFragment>()
        // The rules dialog opens with first setup and closes on its positive button.
        val rules = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(rules.isShowing)
        assertEquals(s(R.string.rules_data), rules.findViewById<TextView>(android.R.id.message)!!.text.toString())
        rules.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        assertFalse(rules.isShowing)

        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Each pick taps the image, then answers the started picker with uri, backed by a one-row
        // cursor that holds value in column.
        fun pick(uri: Uri, column: String, value: String) {
            setup.click(R.id.newProfileImage)
            val pick = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity.contentResolver).setCursor(uri, RoboCursor().apply { setColumnNames(listOf(column)); setResults(arrayOf(arrayOf(value))) })
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        val nick = unique("Nick")
        // Submits the nickname and waits for the given toast.
        fun done(toast: Int) { setup.submit(R.id.newUserButtonDone, R.id.newUserNickname to nick); idleUntil { ShadowToast.getTextOfLatestToast() == s(toast) } }
        // a picked document with no file path behind it is refused
        pick(Uri.parse("content://picker.test/docs/3"), "_display_name", "face.png")
        done(R.string.unable_load_image)
        // A 64-byte temp file whose path the MediaStore DATA column reports.
        val image = File.createTempFile("face", ".png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        pick(Uri.parse("content://picker.test/images/7"), MediaStore.Images.Media.DATA, image.path)
        // an upload that fails is made again on the next tap
        val up = App.restApi
        // The port comes from a socket already closed, so the upload fails to connect.
        App.restApi = TestSupport.apiAt(ServerSocket(0).use { it.localPort })
        done(R.string.unable_connect_to_server)
        App.restApi = up
        // With the real api back, the same tap uploads and finishes setup.
        setup.submit(R.id.newUserButtonDone, R.id.newUserNickname to nick)
        val profile = waitFor<ProfileFragment>()
        idleUntil { profile.text(R.id.profileName) == nick }
        val saved = stored(App.firebaseAuth.currentUser!!.uid)!!
        assertEquals(nick, saved.username)
        // The stored image URL must serve back the picked file's bytes.
        assertArrayEquals(image.readBytes(), URL(saved.imageUri).readBytes())
    }

    @Test fun logOutFromProfileMenuGoesBackToSignIn() {
        val user = TestSupport.signUp()
        App.profileVM.init()   // as App.onCreate does for a user signed in at start
        val profile = openProfileTab() as ProfileFragment
        idleUntil { profile.text(R.id.profileName) == user.username }
        assertTrue(shadowOf(activity).clickMenuItem(R.id.profileLogout))
        // The sign-in screen returns and nobody is signed in.
        assertTrue(waitFor<RegisterMainFragment>().requireView().findViewById<View>(R.id.signInByGoogle).isShown)
        assertNull(App.firebaseAuth.currentUser)
    }
}
