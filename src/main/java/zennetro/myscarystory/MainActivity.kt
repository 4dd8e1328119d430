/*
 * Hosts the main screen's tabs behind a bottom navigation bar, keeping one fragment per tab in a
 * single container and switching by hiding and showing them, so each tab keeps its state while
 * another is shown. Every tab change goes through the navigation listener into replaceFragment,
 * including setting selectedItemId in onCreate and onRestoreInstanceState. replaceFragment tracks
 * the visible fragment in activeFragment. onCreate also sets up Mobile Ads muted at low volume,
 * refreshes the stored Firebase instance token for a signed-in user and calls the Play rating
 * helper.
 */
package zennetro.myscarystory

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId

import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.followed.FollowedFragment
import zennetro.myscarystory.main_fragments.FeaturedFragment
import zennetro.myscarystory.main_fragments.LatestStoriesFragment
import zennetro.myscarystory.main_fragments.LoginContainerFragment
import zennetro.myscarystory.profile.ProfileFragment
import zennetro.myscarystory.utils.Constants
import zennetro.myscarystory.utils.Helpers

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Bundle key for the selected menu item id, written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private val argInstanceSelectedTab = "argInstanceSelectedTab"

    private val featuredName = "featured"
    private val latestName = "latest"
    private val loginContainerName = "register"
    private val followedName = "followed"
    private val profileName = "profile"
    
    private val featuredFragment = FeaturedFragment()
    private val latestStoriesFragment = LatestStoriesFragment()
    private val loginContainerFragment = LoginContainerFragment()
    private val followedFragment = FollowedFragment()
    private val profileFragment = ProfileFragment()

    /**
     * The fragment that replaceFragment hides on the next switch; it starts as featuredFragment,
     * which the first home selection adds and shows.
     */
    private var activeFragment: Fragment = featuredFragment
    

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        MobileAds.setAppVolume(0.1f)
        MobileAds.setAppMuted(true)

        bottomNavigation.setOnNavigationItemSelectedListener (
            object: BottomNavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(item: MenuItem): Boolean {
                    when (item.itemId) {
                        R.id.home -> {
                            replaceFragment(featuredFragment, featuredName)
                        }
                        R.id.latest -> {
                            replaceFragment(latestStoriesFragment, latestName)
                        }
                        R.id.flow -> {
                            replaceFragment(followedFragment, followedName)
                        }
                        R.id.profile -> {
                            // The profile item shows loginContainerFragment under the tag
                            // "register".
                            replaceFragment(loginContainerFragment, loginContainerName)
                        }
                    }
                    // Returning true marks the tapped item as selected for every item, including
                    // ids the when does not match.
                    return true
                }
            }
        )

        // Setting the id runs the listener above, so this adds and shows the featured fragment.
        bottomNavigation.selectedItemId = R.id.home
        updateCurrentToken()
        
        Helpers.checkGooglePlayRate(this)
    }

    private fun replaceFragment(newFragment: Fragment, name: String) {
        // After a recreation the fragment manager holds the restored fragment under the tag.
        val fragment = supportFragmentManager.findFragmentByTag(name) ?: newFragment

        // add each fragment once, then switch by hiding/showing
        if (
                supportFragmentManager
                .findFragmentByTag(name) == null
        ) {
            supportFragmentManager.beginTransaction()
            .add(R.id.container, fragment, name)
            .commit()
        }

        // Example: going from Home to Latest adds the latest fragment under "latest" and hides
        // featured; returning to Home finds "featured" by its tag, so no add runs and only this
        // hide/show does.
        supportFragmentManager.beginTransaction()
                .hide(activeFragment)
                .show(fragment)
                .commit()

        activeFragment = fragment

    }


    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(argInstanceSelectedTab, bottomNavigation.selectedItemId)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {

        // getInt returns a primitive, so this check fails only when the bundle itself is null; a
        // missing key reads as 0.
        if (savedInstanceState?.getInt(argInstanceSelectedTab) != null) {
            // Setting the id reruns the navigation listener, which switches to the saved tab.
            bottomNavigation.selectedItemId = savedInstanceState.getInt(argInstanceSelectedTab)
        }

        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Compares the current instance id token with the one saved under SHARED_FBTOKEN, where a
     * missing value counts as empty. On a change it saves the new token and sends it to
     * FBaseHelper.updateTokenOnFB; nothing runs without a signed-in user.
     */
    private fun updateCurrentToken() {
        if (App.firebaseAuth.currentUser != null) {
            
            val sharedPreferences: SharedPreferences = getSharedPreferences(Constants.SHARED_PREFS_NAME, Context.MODE_PRIVATE)

            // The coroutine only starts the request; the completion listener, registered without
            // an executor, runs on the main thread.
            GlobalScope.launch (Dispatchers.IO) {
                FirebaseInstanceId
                    .getInstance()
                    .instanceId
                    .addOnCompleteListener { task ->
                        if ( task.isSuccessful && task.isComplete ) {

                            if ( task.result?.token != null ) {

                                if ( task.result?.token != (sharedPreferences.getString(
                                                Constants.SHARED_FBTOKEN,
                                                "") ?: "") ) {

                                    sharedPreferences.edit()
                                            .putString(Constants.SHARED_FBTOKEN,
                                                    task.result?.token)
                                            .apply()

                                    FBaseHelper.updateTokenOnFB(task.result?.token!!)
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Returns the receiver as a MainActivity when it is one, and null otherwise, including for a
     * null receiver.
     */
    fun Activity?.toMainActivity(): MainActivity? {
        return if (this is MainActivity) {
            this
        } else {
            null
        }
    }
}
