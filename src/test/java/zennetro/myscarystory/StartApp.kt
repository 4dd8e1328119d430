/*
 * Fills the story server, opens the main screen at a fixed xhdpi size and waits until both titles
 * and the author's name are on screen before drawing the screen. Native graphics mode makes the
 * drawn bitmap hold real pixels, so the PNG shows what was laid out.
 */
package zennetro.myscarystory

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`): starts MainActivity against the story server stand-in,
 * after making a user and two stories through the app's own API (the server starts empty), then saves the screen to
 * target/screen.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h960dp-xhdpi")
class StartApp {
    @Test fun start() {
        TestSupport.server()
        val author = TestSupport.signUp("Edgar")
        val titles = listOf("The House on the Hill", "Whispers in the Attic")
        // i * 3 gives the two stories categories 0 and 3.
        titles.forEachIndexed { i, t -> TestSupport.postStory(t, i * 3) }
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val w = root.resources.displayMetrics.widthPixels
        val h = root.resources.displayMetrics.heightPixels
        val texts = mutableListOf<String>()
        // Measure and layout are redone each round so that rows loaded since the last round are
        // sized and reachable by collect. The list is cleared so each round reports only what is
        // shown now.
        TestSupport.idleUntil {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, w, h)
            texts.clear()
            collect(root, texts)
            texts.containsAll(titles + author.username)
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath} (${w}x$h). Texts shown:")
        texts.forEach { println("  $it") }
    }

    private fun collect(v: View, out: MutableList<String>) {
        // isShown is false when this view or any parent is hidden, so text in invisible parts of
        // the tree is skipped. Blank texts are also skipped.
        if (v is TextView && v.isShown && v.text.isNotBlank()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
