/*
 * Shows the signed-in user's profile: it observes the shared profile view model and fills in the
 * name, image, about text and counters, or opens a reload dialog when an emission reports an
 * error. Taps on the stats rows open dialogs, the add button starts the story editor, and the
 * skull button offers a rewarded video whose reward calls addSkulls on the same view model. A
 * ViewPager with tabs shows the profile pages, and an app bar offset listener swaps the floating
 * add button for a titled, colored toolbar as the header collapses. Signing out from the menu or
 * the reload dialog calls onStart, which sends the parent login container back to its main screen
 * once no Firebase user is present.
 */
package zennetro.myscarystory.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout

import zennetro.myscarystory.App
import zennetro.myscarystory.PostAStoryActivity
import zennetro.myscarystory.R
import zennetro.myscarystory.adapters.ProfilePagerAdapter
import zennetro.myscarystory.base.BaseFragment
import zennetro.myscarystory.dialogs.DialogsHelper
import zennetro.myscarystory.dialogs.FollowersDialog
import zennetro.myscarystory.dialogs.RatedDialog
import zennetro.myscarystory.dialogs.ReceivedDialog
import zennetro.myscarystory.main_fragments.LoginContainerFragment
import zennetro.myscarystory.utils.Constants
import zennetro.myscarystory.utils.Helpers
import zennetro.myscarystory.utils.UserModel

import kotlin.math.abs

/**
 * Being the rewarded-video listener, this fragment receives every ad callback while it is
 * registered on the ad instance.
 */
class ProfileFragment : BaseFragment(), RewardedVideoAdListener {
    /**
     * Assigned in onCreateView; the skull button and the ad-closed callback read it, so both
     * depend on onCreateView having run first.
     */
    lateinit var rewardedAds: RewardedVideoAd
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call onCreateOptionsMenu is never invoked, so the edit and logout items
        // would not appear.
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.profile_fragment, container, false)
        // The ad is requested as soon as the view is created, so it has time to load before the
        // user taps the skull button.
        rewardedAds = MobileAds.getRewardedVideoAdInstance(requireContext())
        rewardedAds.rewardedVideoAdListener = this
        rewardedAds.loadAd("ca-app-pub-0000000000000000/0000000000", AdRequest.Builder().build())
        return view
    }

    override fun onViewCreated(contentView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(contentView, savedInstanceState)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed; each wrapper
        // either opens the reload dialog or fills the views from its data.
        App.profileVM.userProfileLiveData.observe(viewLifecycleOwner, Observer { wrapper ->
            wrapper?.let {
                // Only an explicit true counts as an error; a null flag falls through to the data
                // branch.
                if (it.error == true) {
                    initReloadView()
                } else it.data?.let { it1 ->
                    val data = it1 as UserModel
                    contentView.findViewById<TextView>(R.id.profileName).text =
                        data.username ?: getString(R.string.undefined_user)
                    // A null image URI falls back to the bundled no_image drawable, so the drawee
                    // is always given a URI.
                    data.imageUri?.let {
                        contentView.findViewById<SimpleDraweeView>(R.id.profileImage)
                            .setImageURI(data.imageUri)
                    } ?: let {
                        contentView.findViewById<SimpleDraweeView>(R.id.profileImage)
                            .setImageURI(Helpers.getUriForResource(R.drawable.no_image))
                    }
                    // A null description leaves whatever text the view already shows.
                    data.description?.let { text ->
                        contentView.findViewById<TextView>(R.id.profileAboutMeText).text =
                            text
                    }
                    contentView.findViewById<TextView>(R.id.profileRatingCount).text =
                        data.overallGhosts.toString()
                    // A null follower count shows the placeholder string instead of a number.
                    contentView.findViewById<TextView>(R.id.profileFollowersCount).text =
                        data.followersCount?.toString() ?: "██"
                    contentView.findViewById<TextView>(R.id.profileSkullCount).text =
                        data.availableGhosts.toString()
                    // toString on a null username produces the text "null", unlike the profile
                    // name above, which falls back to undefined_user; installing this toolbar as
                    // the action bar is what places the menu items in it.
                    val toolbar = initToolbar(contentView, data.username.toString())
                    (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
                }
            }
        })
        // Each stats row opens its own dialog on the fragment manager, with no tag.
        contentView.findViewById<LinearLayout>(R.id.profileLayoutRated).setOnClickListener {
            RatedDialog().show(requireFragmentManager(), null)
        }
        contentView.findViewById<LinearLayout>(R.id.profileLayoutFollowers).setOnClickListener {
            FollowersDialog().show(requireFragmentManager(), null)
        }
        contentView.findViewById<LinearLayout>(R.id.profileReceivedContainer).setOnClickListener {
            ReceivedDialog().show(requireFragmentManager(), null)
        }
        contentView.findViewById<LinearLayout>(R.id.profileAddStoryButton).setOnClickListener {
            startActivity(Intent(requireActivity(), PostAStoryActivity::class.java))
        }
        contentView.findViewById<ImageView>(R.id.profileAddSkulls).setOnClickListener {
            // The callback's flag reports the user's answer; only on true is a loaded ad shown,
            // otherwise a toast says ads could not be loaded.
            DialogsHelper.showAdsToSkullDialog(requireContext()) {
                if (it) {
                    if (rewardedAds.isLoaded) rewardedAds.show() else
                        Toast.makeText(requireContext(), "Unable to load ads", Toast.LENGTH_SHORT)
                            .show()
                }
            }
        }
        // The adapter is built on requireFragmentManager, not childFragmentManager.
        val pager =
            ProfilePagerAdapter(requireFragmentManager(), requireContext())
        contentView.findViewById<ViewPager>(R.id.profilePager).adapter = pager
        contentView.findViewById<TabLayout>(R.id.profileTabs)
            .setupWithViewPager(contentView.findViewById(R.id.profilePager))
        // verticalOffset is 0 when fully expanded and falls to minus totalScrollRange when fully
        // collapsed. With a range of 300: at offset -300 the first branch runs, at 0 the second,
        // and at -120 the third. Because the collapse check comes first, a range of 0 sends offset
        // 0 to the collapsed branch.
        contentView.findViewById<AppBarLayout>(R.id.profileAppBarLayout)
            .addOnOffsetChangedListener { appBarLayout, verticalOffset ->
                when {
                    appBarLayout == null -> return@addOnOffsetChangedListener
                    (abs(verticalOffset) >= appBarLayout.totalScrollRange) -> {
                        val addButton =
                            contentView.findViewById<LinearLayout>(R.id.profileAddStoryButton)
                        Helpers.startDisappearAnimation(addButton)
                        contentView.findViewById<CollapsingToolbarLayout>(R.id.profileCollapsingLayout).title =
                            view?.findViewById<TextView?>(R.id.profileName)?.text
                        contentView.findViewById<Toolbar>(R.id.profileToolbar)
                            .setBackgroundColor(requireActivity().resources.getColor(R.color.colorPrimary))
                        val toolbar = contentView.findViewById<Toolbar>(R.id.profileToolbar)
                        Helpers.startAppearAnimation(toolbar)
                    }
                    (verticalOffset == 0) -> {
                        val addButton =
                            contentView.findViewById<LinearLayout>(R.id.profileAddStoryButton)
                        Helpers.startAppearAnimation(addButton)
                        val toolbar = contentView.findViewById<Toolbar>(R.id.profileToolbar)
                        Helpers.startDisappearAnimation(toolbar)
                    }
                    (verticalOffset < 0) -> {
                        // The title is cleared and the toolbar made transparent only while a title
                        // is set, so this runs once after leaving full collapse rather than on
                        // every scroll step.
                        if (contentView.findViewById<CollapsingToolbarLayout>(R.id.profileCollapsingLayout).title?.isNotEmpty() == true) {
                            contentView.findViewById<CollapsingToolbarLayout>(R.id.profileCollapsingLayout)
                                .title = ""
                            contentView.findViewById<Toolbar>(R.id.profileToolbar)
                                .setBackgroundColor(requireActivity().resources.getColor(android.R.color.transparent))
                        }
                    }
                }
            }
    }

    /**
     * Runs on every start and is also called directly after sign-out; with no Firebase user it
     * asks the parent's login container to replace itself with the main screen, and it does
     * nothing when there is no parent fragment.
     */
    override fun onStart() {
        super.onStart()
        if (App.firebaseAuth.currentUser == null) {
            LoginContainerFragment.toLoginContainer(parentFragment ?: return)?.replaceToMain()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only EDIT_PROFILE_REQUEST with RESULT_OK reloads the profile; other results are ignored.
        if (requestCode == Constants.EDIT_PROFILE_REQUEST && resultCode == Activity.RESULT_OK) {
            // The refreshed profile reaches the screen through the LiveData observer set in
            // onViewCreated.
            App.profileVM.refresh()
        }

    }

    private fun initReloadView() {
        // The dialog's click listener signs the user out and calls onStart, so the no-user branch
        // swaps in the main screen.
        DialogsHelper.createReloadDialog(requireContext(), App.profileVM, View.OnClickListener {
            App.firebaseAuth.signOut()
            onStart()
        }).show()
    }

    /**
     * Applies the name and text colors to the toolbar and to the collapsed title, then returns
     * that same toolbar so it can be installed as the action bar.
     */
    private fun initToolbar(view: View, name: String): Toolbar {
        view.findViewById<Toolbar>(R.id.profileToolbar).title = name
        view.findViewById<Toolbar>(R.id.profileToolbar)
            .setTitleTextColor(requireActivity().resources.getColor(R.color.primaryTextColor))
        view.findViewById<CollapsingToolbarLayout>(R.id.profileCollapsingLayout)
            .setCollapsedTitleTextColor(requireActivity().resources.getColor(R.color.primaryTextColor))
        return view.findViewById<Toolbar>(R.id.profileToolbar)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.profile_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.profileEdit -> {
                // With no parent fragment the item is still reported as handled, but no navigation
                // happens.
                LoginContainerFragment.toLoginContainer(parentFragment ?: return true)
                    ?.replaceToProfileEdit()
                true
            }
            R.id.profileLogout -> {
                // Sign-out must come before onStart, because onStart redirects only when
                // currentUser is null.
                App.firebaseAuth.signOut()
                onStart()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRewarded(reward: RewardItem?) {
        // Each completed ad adds 20 skulls, and the RewardItem's type and amount are never read;
        // the toast appears when the callback passes true.
        App.profileVM.addSkulls(20) {
            if (it) {
                Toast.makeText(
                    requireContext(),
                    "Sorry, unable to add skulls",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Apart from the close, these ad events need no handling here; the listener interface requires
     * them.
     */
    override fun onRewardedVideoAdClosed() {
        // The next ad is loaded at once, so a later tap can show it.
        rewardedAds.loadAd("ca-app-pub-0000000000000000/0000000000", AdRequest.Builder().build())
    }

    /**
     * Nothing retries here; isLoaded stays false, so a later skull tap shows the toast instead of
     * an ad.
     */
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
    }

    override fun onRewardedVideoAdLeftApplication() {
    }

    override fun onRewardedVideoAdLoaded() {
    }

    override fun onRewardedVideoAdOpened() {
    }

    override fun onRewardedVideoCompleted() {
    }

    override fun onRewardedVideoStarted() {
    }


}
