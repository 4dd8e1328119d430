/*
 * Shows the stories of one category as a paged list under a collapsing toolbar, whose title and
 * header image come from the launching intent's extras. onCreate opens the SQLite helper, starts
 * loading an interstitial ad and sets up the toolbar. initRecyclerView then feeds
 * CategoryDataSource pages into PagedCategoryAdapter. A tapped item opens StoryViewActivity, after
 * the interstitial closes when one is loaded, otherwise at once. An OK OPEN_STORY_REQUEST result
 * is saved to the helper as a watched story unless that id is already recorded.
 */
package zennetro.myscarystory

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.appbar.CollapsingToolbarLayout

import zennetro.myscarystory.RetrofitApi.TypicalMainThreadExecutor
import zennetro.myscarystory.adapters.PagedCategoryAdapter
import zennetro.myscarystory.databases.SQLiteHelper
import zennetro.myscarystory.tasks.CategoryDataSource
import zennetro.myscarystory.utils.Constants

class CategoryActivity : AppCompatActivity() {

    /**
     * Set in onCreate; while it is null, onActivityResult skips the watched record through
     * db?.run.
     */
    var db: SQLiteHelper? = null
    /**
     * Loaded once in onCreate and shared by every item click, which shows it only when isLoaded is
     * true.
     */
    lateinit var interstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)

        db = SQLiteHelper(this)

        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = resources.getString(R.string.int_id)
        // Loading starts here so an ad may be ready by the first tap; taps made before it is
        // loaded open the story directly.
        interstitialAd.loadAd(AdRequest.Builder().build())

        // Missing extras fall back to category 0, a null toolbar title and the no_story_image
        // drawable.
        val category: Int = intent.getIntExtra(Constants.CATEGORY_ID, 0)
        val categoryTitle: String? = intent.getStringExtra(Constants.CATEGORY_TITLE)
        val imgRes: Int = intent.getIntExtra(Constants.CATEGORY_IMAGE, R.drawable.no_story_image)

        val collapsingToolbar: CollapsingToolbarLayout = findViewById(R.id.categoryCollapsingToolbar)
        collapsingToolbar.setExpandedTitleColor(Color.WHITE)

        val toolbar: Toolbar = findViewById(R.id.categoryToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            title = categoryTitle
        }

        initRecyclerView(category, imgRes)

    }

    /**
     * The up arrow finishes the activity, and the superclass result is still returned for every
     * item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> { finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun initRecyclerView(categoryKey: Int, imgRes: Int) {
         val toolbarImage: ImageView = findViewById(R.id.categoryToolbarImage)
         toolbarImage.setImageResource(imgRes)

        // Pages hold 30 items and placeholders are off, so the list grows as pages load instead of
        // reserving rows for unloaded items.
        val pagedListConfig: PagedList.Config = PagedList.Config.Builder()
            .setPageSize(30).setEnablePlaceholders(false).build()
        // Page fetching and adapter notification both go through new TypicalMainThreadExecutor
        // instances, so CategoryDataSource loads on whatever thread that executor dispatches to.
        val storyPagedList = PagedList
            .Builder( CategoryDataSource(categoryKey), pagedListConfig )
            .setFetchExecutor(TypicalMainThreadExecutor())
            .setNotifyExecutor(TypicalMainThreadExecutor()).build()


        val adapter: PagedCategoryAdapter = PagedCategoryAdapter()
        adapter.submitList(storyPagedList)
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.categoryRV).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.categoryRV).adapter = adapter
        adapter.attachListener(object: PagedCategoryAdapter.OnCategoryItemClickListener {
            override fun onItemClicked(id: Int, title: String, postImage: String?) {
                if (interstitialAd.isLoaded) {
                    interstitialAd.show()

                    // The listener is set after show() and replaces any earlier one, so the story
                    // opens only when this ad closes, with the id, title and image of the latest
                    // tap.
                    interstitialAd.adListener = object: AdListener() {
                        override fun onAdClosed() {
                            super.onAdClosed()

                            StoryViewActivity.launch(
                                    this@CategoryActivity,
                                    id,
                                    title,
                                    postImage
                            )
                        }
                    }
                } else {

                    StoryViewActivity.launch(
                            this@CategoryActivity,
                            id,
                            title,
                            postImage
                    )
                }
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Only a result for OPEN_STORY_REQUEST that came back OK with data is handled; anything else
        // is ignored.
        if (
                requestCode == Constants.OPEN_STORY_REQUEST &&
                resultCode == Activity.RESULT_OK &&
                data != null
        ) {

            // A missing id reads as -1 and is passed on unchanged to checkIsWatched.
            val id = data.getIntExtra(Constants.OPEN_STORY_BACK_ID, -1)
            val title = data.getStringExtra(Constants.OPEN_STORY_BACK_TITLE)
            val author = data.getStringExtra(Constants.OPEN_STORY_BACK_AUTHOR)
            val postImage = data.getStringExtra(Constants.OPEN_STORY_BACK_IMAGE)

            db?.run {

                // checkIsWatched keeps one watched row per id, and the !! on title, author and
                // postImage makes a result missing any of them throw here.
                if ( !db!!.checkIsWatched(id) ) {
                    db!!.insertWatchedFull(id, title!!, author!!, postImage!!)
                }

            }

        }

    }

}
