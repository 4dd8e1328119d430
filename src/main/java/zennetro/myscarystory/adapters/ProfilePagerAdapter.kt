package zennetro.myscarystory.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import zennetro.myscarystory.R
import zennetro.myscarystory.user_fragments.UserStoriesFragment
import zennetro.myscarystory.user_fragments.UserWatchedFragment

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class ProfilePagerAdapter(fragmentManager: FragmentManager, context: Context) : FragmentStatePagerAdapter(fragmentManager) {
    private var titles: Array<String> = context.resources.getStringArray(R.array.profile_tabs)

    /**
     * Only positions 0 and 1 are tabs. Any other position gets a stories fragment.
     */
    override fun getItem(position: Int) : Fragment {
        return when (position) {
            // runBlocking holds the calling thread until the fragment has been constructed.
            0 -> runBlocking { this.async { UserStoriesFragment() }.await() }
            1 -> runBlocking { this.async { UserWatchedFragment() }.await() }
            else -> UserStoriesFragment()
        }
    }

    /**
     * The page count follows the length of the profile_tabs string array.
     */
    override fun getCount() : Int = titles.size

    override fun getPageTitle(position: Int) : CharSequence? {
        return titles[position]
    }
}
