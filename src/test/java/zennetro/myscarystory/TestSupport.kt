/*
 * Everything runs on Robolectric's paused main looper, so each wait polls: it idles the looper,
 * checks, and sleeps until a deadline. Users and stories are made through App's shared auth and
 * restApi, so they land wherever the app currently points. signUp leaves the new account signed
 * in, which postStory requires.
 */
package zennetro.myscarystory

import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import storyserver.StoryServer
import zennetro.myscarystory.RetrofitApi.RestApi
import zennetro.myscarystory.RetrofitApi.TypicalMainThreadExecutor
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.utils.UserModel
import java.util.concurrent.atomic.AtomicInteger

/** Shared steps of the tests: the story server, waiting on the paused main looper, and users and stories made by the run. */
object TestSupport {
    /**
     * The counter keeps names distinct within the JVM even when the nanoTime digits repeat.
     */
    private val counter = AtomicInteger()

    /** Starts (once per JVM) the story server stand-in on the port of the app's base-URL setting. */
    fun server(): StoryServer =
        StoryServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).port)

    /** The app's API on another port of this machine: a closed one is a server that is down, an unanswered one a hanging server. */
    fun apiAt(port: Int, client: OkHttpClient = OkHttpClient()): RestApi = Retrofit.Builder().baseUrl("http://127.0.0.1:$port/")
        .addConverterFactory(GsonConverterFactory.create()).client(client).callbackExecutor(TypicalMainThreadExecutor()).build().create(RestApi::class.java)

    /**
     * For example unique("user") gives something like user123456x7: the last six digits of
     * nanoTime, then the counter.
     */
    fun unique(prefix: String) = "$prefix${System.nanoTime() % 1_000_000}x${counter.incrementAndGet()}"

    /** Runs the main looper until [done] holds, letting HTTP and background work finish in between. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each check follows an idle, so callbacks already posted to the main looper have run.
            // The 20 ms sleep gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The deadline is checked only after a failed check, so a condition that holds at the
            // last moment still passes.
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Lets work started now (HTTP calls, coroutines) run for a while, then idles the main looper. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // A final idle runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun layout(v: View) {
        // RecyclerView creates row views only while it is laid out, so rows() calls this with a
        // fixed 1080x3000 px size first.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 3000)
    }

    /** The rows a list (the view holding R.id.recyclerView) shows once laid out. */
    fun rows(list: View): List<View> {
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        layout(recycler)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /** Registers and signs in a new email account with a saved profile, as the app's sign-up does. */
    fun signUp(name: String = unique("user"), ghosts: Int = 100): UserModel {
        // Signing out first means the account created next becomes the signed-in user.
        App.firebaseAuth.signOut()
        App.firebaseAuth.createUserWithEmailAndPassword("$name@example.com", "secret1")
        // Every user starts with 100 ghosts unless a test asks for another number.
        val user = UserModel.createBlankProfile().apply { username = name; availableGhosts = ghosts }
        FBaseHelper.updateUserOnDatabase(user)
        return user
    }

    /** Posts a story for the signed-in user through the app's own Retrofit API and answers its id. */
    fun postStory(title: String = unique("Story "), category: Int = 0, text: String = "Dark night. ".repeat(60)): Int {
        val uid = App.firebaseAuth.currentUser!!.uid
        App.restApi.postStoryWOImage(title, category, text, "tag", uid).execute()
        // The id is found by title among the user's stories, so titles must be unique per user;
        // first throws if the post failed.
        return App.restApi.getUserStories(uid).execute().body()!!.first { it.title == title }.id
    }
}
