/*
 * Builds a screen with a horizontal row of categories, built from the local context, and a
 * vertical list of featured stories fetched through ApiCalls. A category tap opens
 * CategoryActivity with that category's id, title and image resource. A story tap launches
 * StoryViewActivity. When that screen returns OK with data, the story is saved to the SQLite
 * watched table unless it is already there. The database helper is created in onCreateView and is
 * only read back in onActivityResult.
 */
package zennetro.myscarystory.main_fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import zennetro.myscarystory.CategoryActivity
import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.ApiCalls
import zennetro.myscarystory.StoryViewActivity
import zennetro.myscarystory.adapters.CategoryAdapter
import zennetro.myscarystory.adapters.FeaturedAdapter
import zennetro.myscarystory.base.BaseFragment
import zennetro.myscarystory.databases.SQLiteHelper
import zennetro.myscarystory.utils.CategoryVM
import zennetro.myscarystory.utils.Constants
import zennetro.myscarystory.utils.Helpers
import zennetro.myscarystory.utils.NetworkStatus
import zennetro.myscarystory.utils.StartSnapHelper

class FeaturedFragment : BaseFragment() {
    /**
     * Stays null until onCreateView runs; onActivityResult skips saving while it is null.
     */
    var db : SQLiteHelper? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.featured_fragment, container, false)
        db = SQLiteHelper(requireContext())

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initCategories(view)
        initFeatured(view)

        super.onViewCreated(view, savedInstanceState)
    }

    private fun initCategories(v: View) {
        val adapter = CategoryAdapter()

        adapter.swapData(CategoryVM.generateCategoryList(requireContext()))
        v.findViewById<RecyclerView>(R.id.categoriesRV).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        v.findViewById<RecyclerView>(R.id.categoriesRV).adapter = adapter
        StartSnapHelper().attachToRecyclerView(v.findViewById<RecyclerView>(R.id.categoriesRV))

        adapter.attachListener(object : CategoryAdapter.OnCategoryClickListener{
            override fun onItemClicked(categoryID: Int, title: String, imageRes: Int) {
                // The extras are stored under the shared Constants keys, so CategoryActivity can
                // read the id, title and image resource that belong to the tapped item.
                Helpers.startActivity(this@FeaturedFragment, requireActivity(), Intent(v.context, CategoryActivity::class.java).apply {
                    putExtra(Constants.CATEGORY_ID, categoryID)
                    putExtra(Constants.CATEGORY_TITLE, title)
                    putExtra(Constants.CATEGORY_IMAGE, imageRes)
                })
            }
        })
    }

    private fun initFeatured(v: View) {
        val adapter = FeaturedAdapter()

        // The adapter shows the loading state until the callback runs, and the callback switches
        // it to loaded on every outcome, including failures.
        adapter.setNetworkState(NetworkStatus.createStatusLoading())
        ApiCalls.getFeaturedList { stories, isNetworkError ->
            adapter.setNetworkState(NetworkStatus.createStatusLoaded())

            // The two checks are independent. A network error with null stories shows the same
            // toast twice, and stories delivered together with the error flag are still submitted.
            if(isNetworkError)
                Helpers.showToast(v.context, v.context.getString(R.string.unable_connect_to_server))

            if(stories != null) {
                adapter.submitList(stories)
            } else { Helpers.showToast(v.context, v.context.getString(R.string.unable_connect_to_server)) }
        }

        v.findViewById<RecyclerView>(R.id.featuredRV).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        v.findViewById<RecyclerView>(R.id.featuredRV).adapter = adapter

        adapter.attachListener(object : FeaturedAdapter.OnFeaturedClickListener{
            override fun onItemClicked(storyID: Int, title: String, postImage: String?, itemView: View) {
                // The fragment itself is passed to launch, and onActivityResult below only acts on
                // results carrying OPEN_STORY_REQUEST.
                StoryViewActivity.launch(this@FeaturedFragment, storyID, title, null)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Constants.OPEN_STORY_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // A missing id falls back to -1, and that value still reaches checkIsWatched.
            // getStringExtra returns null for any absent title, author or image.
            val storyID = data.getIntExtra(Constants.OPEN_STORY_BACK_ID, -1)
            val storyTitle = data.getStringExtra(Constants.OPEN_STORY_BACK_TITLE)
            val storyAuthor = data.getStringExtra(Constants.OPEN_STORY_BACK_AUTHOR)
            val storyImage = data.getStringExtra(Constants.OPEN_STORY_BACK_IMAGE)

            if(db != null) {
                // Checking first keeps a story that was opened again from being inserted a second
                // time.
                if (!db!!.checkIsWatched(storyID))
                    db!!.insertWatchedFull(storyID, storyTitle, storyAuthor, storyImage)
            }
        }
    }
}
