/*
 * Supplies the profile screen's tab pages, with one tab for each entry of the profile_tabs string
 * array and a new fragment for each requested position.
 */
package zennetro.myscarystory.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import zennetro.myscarystory.R
import zennetro.myscarystory.user_fragments.UserStoriesFragment
import zennetro.myscarystory.user_fragments.UserWatchedFragment

class ProfilePagerAdapter(fragmentManager: FragmentManager, context: Context) : FragmentStatePagerAdapter(fragmentManager) {
    /**
     * This array sets both the number of tabs and their labels, and getPageTitle indexes it by
     * position.
     */
    private var titles: Array<String> = context.resources.getStringArray(R.array.profile_tabs)

    override fun getItem(position: Int) : Fragment {
        // Position 0 is the stories page and 1 is the watched page, and any further position falls
        // back to stories.
        return when (position) {
            0 -> UserStoriesFragment()
            1 -> UserWatchedFragment()
            else -> UserStoriesFragment()
        }
    }

    override fun getCount() : Int = titles.size

    override fun getPageTitle(position: Int) : CharSequence? {
        return titles[position]
    }
}
