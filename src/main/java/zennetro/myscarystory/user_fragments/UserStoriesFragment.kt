/*
 * Lists the signed-in user's own stories from the shared App.profileVM view model rather than
 * loading them itself. initLayout subscribes to the view model's story list and its error flag,
 * tied to the fragment's view lifecycle. New data hides the loading indicator and goes to the
 * adapter. A true error flag hides the indicator and inserts a retry button, which removes itself,
 * asks the view model to refresh and shows loading again. Rows open the story, and each row's edit
 * control opens EditStoryActivity with the story id.
 */
package zennetro.myscarystory.user_fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import zennetro.myscarystory.App
import zennetro.myscarystory.MainActivity
import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.UserStoriesModel
import zennetro.myscarystory.StoryViewActivity
import zennetro.myscarystory.base.BaseFragment
import zennetro.myscarystory.poststory.EditStoryActivity
import zennetro.myscarystory.utils.Constants
import zennetro.myscarystory.utils.Helpers

import kotlinx.android.synthetic.main.profile_user_stories.view.*
import kotlinx.android.synthetic.main.profile_user_stories_item.view.*

class UserStoriesFragment : BaseFragment() {

    lateinit var retryButton : Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val userStoriesView = inflater.inflate(R.layout.profile_user_stories, container, false)
        val adapter = RecyclerViewAdapter()
        // Set before initLayout so the error observer can add it. Removing it on click lets a
        // later error add it again without a parent conflict.
        retryButton = Helpers.createRetryButton(requireContext(), View.OnClickListener {
            (userStoriesView as ViewGroup).removeViewInLayout(retryButton)
            App.profileVM.refreshStories()
            userStoriesView.userStoriesLoading.visibility = View.VISIBLE
        })

        initLayout(adapter, userStoriesView)

        userStoriesView.recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        userStoriesView.recyclerView.adapter = adapter

        return userStoriesView
    }

    fun initLayout(adapter: RecyclerViewAdapter, userStoriesView : View){
        // Only a MainActivity host gets the observers; under any other activity nothing updates
        // the view, and the loading indicator stays visible.
        if(requireActivity() is MainActivity) {
            // viewLifecycleOwner drops these observers when the view is destroyed, so a recreated
            // view does not stack duplicates. LiveData replays its latest value at once, so a list
            // loaded earlier appears without waiting. it!! throws if null is posted.
            App.profileVM.userStoriesData.observe(viewLifecycleOwner, Observer {
                userStoriesView.userStoriesLoading.visibility = View.GONE
                adapter.swapList(it!!)
            })
            App.profileVM.userStoriesError.observe(viewLifecycleOwner, Observer {
                // The flag may be null or false; only true shows the retry button.
                if(it == true){
                    userStoriesView.userStoriesLoading.visibility = View.GONE
                    (userStoriesView as ViewGroup).addView(retryButton)
                }
            })
        }
    }

    //TODO: Add placeholding item for empty list
    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.InnerViewHolder>() {

        var list = listOf<UserStoriesModel>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InnerViewHolder {
            return InnerViewHolder(
                (LayoutInflater.from(parent.context).inflate(
                    R.layout.profile_user_stories_item,
                    parent,
                    false
                ))
            )
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: InnerViewHolder, position: Int) {
            holder.bind(list[position])
        }

        fun swapList(newList: List<UserStoriesModel>) {
            list = newList
            notifyDataSetChanged()
        }

        inner class InnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: UserStoriesModel) {
                itemView.storyItemTitle.text = item.title
                itemView.storyItemLikes.text = item.likes.toString()

                itemView.setOnClickListener {
                    StoryViewActivity.launch(this@UserStoriesFragment, item.id, item.title, item.imageUri)
                }

                // Sends only the story id, under Constants.EDIT_STORY_ID, while the row click also
                // passes the title and image.
                itemView.storyItemEdit.setOnClickListener {
                    startActivity(Intent(requireActivity(), EditStoryActivity::class.java)
                        .putExtra(Constants.EDIT_STORY_ID, item.id))
                }
            }
        }
    }

}
