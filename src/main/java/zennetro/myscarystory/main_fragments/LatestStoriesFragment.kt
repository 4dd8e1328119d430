/*
 * Shows the newest stories as a list that LatestDataSource fills page by page, and sometimes shows
 * an interstitial ad before a story opens. The ad is requested once in onCreate. The paged list,
 * the loading-status view model and the click handling are set up once the view exists.
 * LatestDataSource reports its progress through VMLoadingStatus, whose LiveData drives the
 * adapter's status display. Story data returned from the story screen is saved to the watched
 * table with the same check-then-insert rule used by the featured screen.
 */
package zennetro.myscarystory.main_fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.TypicalMainThreadExecutor
import zennetro.myscarystory.StoryViewActivity
import zennetro.myscarystory.adapters.PagedLatestAdapter
import zennetro.myscarystory.base.BaseFragment
import zennetro.myscarystory.databases.SQLiteHelper
import zennetro.myscarystory.tasks.LatestDataSource
import zennetro.myscarystory.utils.Constants
import zennetro.myscarystory.utils.VMLoadingStatus

class LatestStoriesFragment : BaseFragment() {
    var db: SQLiteHelper? = null
    /**
     * Assigned in onCreate. Clicks only arrive after the view is created, which always follows
     * onCreate, so it is set by then.
     */
    private lateinit var intAds: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The request starts early so the ad may already be loaded when a story is tapped. If it
        // is not loaded, the tap opens the story directly.
        intAds = InterstitialAd(context)
        intAds.adUnitId = getString(R.string.int_id)
        intAds.loadAd(AdRequest.Builder().build())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        db = SQLiteHelper(requireContext())

        return inflater.inflate(R.layout.latest_stories_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLatestRecycler(view)
    }

    private fun initLatestRecycler(view: View) {
        // The model is scoped to the fragment, so it outlives view recreation. LatestDataSource
        // receives it so it can post loading states.
        val vm = ViewModelProviders.of(this).get(VMLoadingStatus::class.java)
        // Pages hold 30 items and placeholders are off, so the list only contains items that have
        // loaded and grows as each page arrives.
        val config = PagedList.Config.Builder()
                        .setPageSize(30)
                        .setEnablePlaceholders(false)
                        .build()
        // Each view creation builds a new data source and list. Both fetching and change
        // notification go through TypicalMainThreadExecutor.
        val pagedList = PagedList
                .Builder(LatestDataSource(vm), config)
                .setFetchExecutor(TypicalMainThreadExecutor())
                .setNotifyExecutor(TypicalMainThreadExecutor()).build()
        val adapter = PagedLatestAdapter()
        adapter.submitList(pagedList)
        // Bound to the view's lifecycle, so the observer is removed with the view and does not
        // pile up when the view is recreated. Null states are ignored.
        vm.latestLoadingStatus.observe(viewLifecycleOwner, Observer {
            if(it != null)
                adapter.setNetworkState(it)
        })

        view.findViewById<RecyclerView>(R.id.latestRV).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.latestRV).adapter = adapter
        adapter.attachListener(object : PagedLatestAdapter.OnLatestClickListener{
            override fun onItemClicked(id: Int, title: String, postImage: String?) {
                // The ad is shown only when App.canShowAds() allows it and the ad has finished
                // loading. In every other case the story opens at once.
                if (App.canShowAds() && intAds.isLoaded) {
                    // The listener is set on each tap so that it captures this story's id and
                    // title. The story opens, and the ad count rises, only after the ad is closed.
                    intAds.adListener = object : AdListener() {
                        override fun onAdClosed() {
                            super.onAdClosed()
                            App.increaseAdCount()
                            StoryViewActivity.launch(this@LatestStoriesFragment, id, title, postImage)
                        }
                    }

                    intAds.show()
                }else {
                    StoryViewActivity.launch(this@LatestStoriesFragment, id, title, postImage)
                }
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Constants.OPEN_STORY_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // A missing id becomes -1, and any missing string extra becomes null before the
            // watched check.
            val storyID = data.getIntExtra(Constants.OPEN_STORY_BACK_ID, -1)
            val storyTitle = data.getStringExtra(Constants.OPEN_STORY_BACK_TITLE)
            val storyAuthor = data.getStringExtra(Constants.OPEN_STORY_BACK_AUTHOR)
            val storyImage = data.getStringExtra(Constants.OPEN_STORY_BACK_IMAGE)

            if(db != null) {
                if (!db!!.checkIsWatched(storyID))
                    db!!.insertWatchedFull(storyID, storyTitle, storyAuthor, storyImage)
            }
        }
    }
}
