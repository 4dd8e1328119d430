/*
 * Hosts the story-posting flow in one container and starts it with PostStory1Fragment on a fresh
 * launch.
 */
package zennetro.myscarystory

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import zennetro.myscarystory.poststory.PostStory1Fragment

class PostAStoryActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_astory)
        // A recreated activity keeps the step its fragment manager restored.
        if (savedInstanceState != null) return

        val fragment: Fragment = PostStory1Fragment()

        val args = Bundle()
        args.putBoolean("isFirst", true)
        fragment.arguments = args

        // replace clears anything already in addStoryContainer before the first step is shown.
        supportFragmentManager.beginTransaction()
                .replace(R.id.addStoryContainer, fragment)
                .commit()
    }

    /**
     * Only delegates, so back keeps the default handling, which pops fragment back stack entries
     * before finishing.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }
}
