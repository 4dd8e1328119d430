/*
 * Shows the watched stories stored on the device in a vertical list and opens a story when a row
 * is tapped. onCreateView inflates the layout, attaches a WatchedAdapter, reads the rows from
 * SQLiteHelper.getWatchedStories and hides the loading indicator, all before the view is returned.
 * The adapter holds one list that swapList replaces as a whole. Each row's holder shows the title
 * and author and launches StoryViewActivity from this fragment on click.
 */
package zennetro.myscarystory.user_fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import zennetro.myscarystory.R
import zennetro.myscarystory.StoryViewActivity
import zennetro.myscarystory.base.BaseFragment
import zennetro.myscarystory.databases.SQLiteHelper
import zennetro.myscarystory.utils.WatchedStoryModel
import kotlinx.android.synthetic.main.profile_user_readed_item.view.*
import kotlinx.android.synthetic.main.profile_user_stories.view.*

class UserWatchedFragment : BaseFragment(){

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.profile_user_stories, container, false)
        val viewAdapter = WatchedAdapter()
        layout.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            adapter = viewAdapter
        }
        val dbHelper = SQLiteHelper(requireContext())
        // The query runs synchronously here, so the rows are already in place when the loading
        // indicator is hidden on the next line.
        viewAdapter.swapList(dbHelper.getWatchedStories())
        layout.userStoriesLoading.visibility = View.GONE
        return layout
    }

    // Declared inner so a row's click handler can pass the enclosing fragment to
    // StoryViewActivity.launch.
    inner class WatchedAdapter : RecyclerView.Adapter<WatchedAdapter.InnerViewHolder>(){
        var list = listOf<WatchedStoryModel>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InnerViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val holderLayout = layoutInflater.inflate(R.layout.profile_user_readed_item, parent, false)
            return InnerViewHolder(holderLayout)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: InnerViewHolder, position: Int) {
            val item = list[position]
            holder.bind(item)
        }

        fun swapList(newList: List<WatchedStoryModel>){
            list = newList
            // The whole list is replaced with no diffing, so every row is rebound.
            notifyDataSetChanged()
        }

        inner class InnerViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
            fun bind(item: WatchedStoryModel){
                itemView.storyItemTitle.text = item.storyTitle
                // The author is formatted into the R.string.by text and shown in the view named
                // storyItemLikes.
                itemView.storyItemLikes.text = String.format(itemView.context.getString(R.string.by), item.storyAuthor)

                itemView.setOnClickListener {
                    // A null story id becomes 0 and a null title becomes a fallback text, so a
                    // click always launches something.
                    StoryViewActivity.launch(this@UserWatchedFragment, item.storyId?.toInt() ?: 0, item.storyTitle ?: "Something went wrong...")
                }
            }
        }
    }

}
