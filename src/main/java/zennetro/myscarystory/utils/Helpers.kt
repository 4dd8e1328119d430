/*
 * Small shared helpers for toasts, input checks, view animations, screen changes and the
 * rate-the-app prompt. None keeps state of its own; the rate prompt keeps its launch count in
 * shared preferences.
 */
package zennetro.myscarystory.utils

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.facebook.common.util.UriUtil
import zennetro.myscarystory.App
import zennetro.myscarystory.R

object Helpers {

    fun showToast(context: Context?, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /** A Fresco `res:` Uri, so a SimpleDraweeView can show a drawable through setImageURI. */
    fun getUriForResource(resId: Int): Uri = UriUtil.getUriForResourceId(resId)

    /**
     * The whole text must match Android's email pattern, so "not-an-email" gives false.
     */
    fun isValidEmail(email: CharSequence): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * A missing second view stays null in the array and is dropped by the filter below.
     */
    fun shakeView(view: View, secondView: View? = null) = shakeView(arrayOf(view, secondView))

    /**
     * Takes an array of views. The parameter is Any so that a one-view call whose type is
     * inferred, like shakeView(view.findViewById(R.id.email)), picks the form above.
     */
    fun shakeView(views: Any) {
        (views as Array<*>).filterIsInstance<View>().forEach {
            // Offsets are in pixels and settle back at 0 over 400 ms.
            ObjectAnimator.ofFloat(it, View.TRANSLATION_X, 0f, 20f, -20f, 15f, -15f, 5f, -5f, 0f)
                .setDuration(400L).start()
        }
    }

    /** Not attached anywhere: the caller adds it to its layout and removes it on click. */
    fun createRetryButton(context: Context, listener: View.OnClickListener): Button =
        AppCompatButton(context).apply {
            text = context.getString(R.string.retry)
            setOnClickListener(listener)
        }

    /** Cuts the text back to its first max lines whenever a new line goes past them. */
    fun addMaxLinesTextWatcher(editText: EditText, max: Int) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val lines = s?.lines() ?: return
                // lines() also splits on carriage returns, and the kept lines are joined with a
                // newline. Pasting four lines with max 3 leaves the first three; the replace calls
                // this watcher again, which then finds three lines and stops.
                if (lines.size > max) s.replace(0, s.length, lines.take(max).joinToString("\n"))
            }
        })
    }

    // Both animate from the current alpha, so repeated calls while scrolling don't restart a fade.
    fun startAppearAnimation(view: View) {
        // Made visible first so the fade-in can be seen; alpha starts from its current value,
        // which is 0 after a finished disappear.
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(300L)
    }

    fun startDisappearAnimation(view: View) {
        // INVISIBLE keeps the view's space in the layout. The end action runs only when the fade
        // ends normally, so an appear started meanwhile cancels it and the view stays visible.
        view.animate().alpha(0f).setDuration(300L).withEndAction { view.visibility = View.INVISIBLE }
    }

    /** Starts the intent from the fragment, so its results reach the fragment, with a fade. */
    @Suppress("DEPRECATION")
    fun startActivity(fragment: Fragment, activity: Activity, intent: Intent) {
        fragment.startActivity(intent)
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    fun getCategoryName(context: Context?, categoryId: Int): String = context.getCategoryName(categoryId)

    fun checkIsUserSigned(): Boolean = App.firebaseAuth.currentUser != null

    /**
     * Counts launches; from the LAUNCH_AMOUNT-th on (5 unless set) asks to rate the app, until it
     * is rated. No starts the count again.
     */
    fun checkGooglePlayRate(activity: Activity) {
        val prefs = activity.getSharedPreferences(Constants.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(Constants.APP_RATED, false)) return
        // Counted before the threshold check. With the default 5, launches one to four return here
        // and the fifth shows the dialog, which then shows on every launch until Yes, while No
        // sets the count to 0, so the next prompt comes five launches later. Closing the dialog
        // any other way leaves the count, so it shows again next launch.
        val count = prefs.getInt(Constants.LAUNCH_AMOUNT_COUNT, 0) + 1
        prefs.edit().putInt(Constants.LAUNCH_AMOUNT_COUNT, count).apply()
        if (count < prefs.getInt(Constants.LAUNCH_AMOUNT, 5)) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.rate_app_title)
            .setMessage(R.string.rate_app_message)
            .setPositiveButton(R.string.yes) { _, _ ->
                prefs.edit().putBoolean(Constants.APP_RATED, true).apply()
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
            }
            .setNegativeButton(R.string.dialog_no) { _, _ -> prefs.edit().putInt(Constants.LAUNCH_AMOUNT_COUNT, 0).apply() }
            .show()
    }
}
