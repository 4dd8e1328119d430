/*
 * Shows the stories the signed-in user has rated, fetched over REST, in a vertical list.
 * onCreateView builds the view, the adapter and a retry button, then initLayout enqueues the
 * request. Its callback either passes the result to the adapter's swapList, or hides the loading
 * indicator and inserts the retry button. Clicking that button removes it and calls initLayout
 * again. Each row shows a title and a count, and opens StoryViewActivity for that story.
 */
package zennetro.myscarystory.user_fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.RatedProfileModel
import zennetro.myscarystory.StoryViewActivity
import zennetro.myscarystory.base.BaseFragment
import zennetro.myscarystory.utils.Helpers

import kotlinx.android.synthetic.main.profile_user_rated_item.view.*
import kotlinx.android.synthetic.main.profile_user_stories.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserRatedFragment : BaseFragment() {

    /**
     * Assigned in onCreateView before the first request, because both failure paths in initLayout
     * add it to the root view; lateinit makes any read before that assignment throw.
     */
    lateinit var retryButton : Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val userRatedView = inflater.inflate(R.layout.profile_user_stories, container, false)
        val adapter = RatedRecyclerAdapter()
        userRatedView.recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // This must run before the initLayout call below so the callbacks find retryButton set.
        // Removing the button first lets a second failure add the same view again, which a
        // ViewGroup would refuse while the view still has a parent.
        retryButton = Helpers.createRetryButton(requireContext(), View.OnClickListener {
            (userRatedView as ViewGroup).removeViewInLayout(retryButton)
            initLayout(adapter, userRatedView)
        })

        initLayout(adapter, userRatedView)

        userRatedView.recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        userRatedView.recyclerView.adapter = adapter

        return userRatedView
    }

    fun initLayout(adapter: RatedRecyclerAdapter, userStoriesView : View){
        // currentUser!! throws if nobody is signed in. Retrofit runs the callback later on the
        // main thread, so the view is changed only after the call returns.
        App.restApi.getRatedByUserStories(App.firebaseAuth.currentUser!!.uid).enqueue(object : Callback<List<RatedProfileModel>>{
            override fun onFailure(call: Call<List<RatedProfileModel>>, t: Throwable) {
                t.printStackTrace()
                userStoriesView.userStoriesLoading.visibility = View.GONE
                (userStoriesView as ViewGroup).addView(retryButton)
            }

            override fun onResponse(
                call: Call<List<RatedProfileModel>>,
                response: Response<List<RatedProfileModel>>
            ) {
                // Retrofit gives a null body for a non-success HTTP status, so an error status
                // takes the retry path like a network failure. An empty list is still swapped in
                // and shows no rows.
                val data = response.body()
                if (data != null) {
                    userStoriesView.userStoriesLoading.visibility = View.GONE
                    adapter.swapList(data)
                } else {
                    userStoriesView.userStoriesLoading.visibility = View.GONE
                    (userStoriesView as ViewGroup).addView(retryButton)
                }
            }

        })
    }

    //TODO: Add placeholding item for empty list
    inner class RatedRecyclerAdapter : RecyclerView.Adapter<RatedRecyclerAdapter.InnerViewHolder>() {

        /**
         * Empty until swapList runs, so getItemCount is zero while loading.
         */
        var list = listOf<RatedProfileModel>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RatedRecyclerAdapter.InnerViewHolder {
            return InnerViewHolder(
                (LayoutInflater.from(parent.context).inflate(
                    R.layout.profile_user_rated_item,
                    parent,
                    false
                ))
            )
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: RatedRecyclerAdapter.InnerViewHolder, position: Int) {
            holder.bind(list[position])
        }

        /**
         * Replaces the whole list reference and redraws every row, since no per-item change is
         * worked out.
         */
        fun swapList(newList: List<RatedProfileModel>) {
            list = newList
            notifyDataSetChanged()
        }

        inner class InnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: RatedProfileModel) {
                itemView.storyItemTitle.text = item.title
                itemView.storyItemLikes.text = item.amount.toString()

                itemView.setOnClickListener {
                    // Being an inner class lets the click pass the enclosing fragment to the
                    // launch along with the story's id, title and image.
                    StoryViewActivity.launch(this@UserRatedFragment, item.id, item.title, item.imageUri)
                }
            }
        }
    }

}
