/*
 * Shows followed stories in a RecyclerView, with an optional loading row at the end. While
 * isLoading is true, one extra row after the last story is the loading row, and getItemCount,
 * getItemViewType and setLoadingStatus all depend on that flag. updateData appends incoming
 * stories and sends the change as a DiffUtil result from the inner callback, which matches items
 * by id and compares contents with equals. Each bound row looks up its author name asynchronously
 * and reports taps through the attached OnFollowedClicked listener.
 */
package zennetro.myscarystory.followed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.StoryItemModel
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.utils.Helpers

class FollowedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Tap callback; it receives the story id converted with toInt, and the story title.
     */
    interface OnFollowedClicked {
        fun onItemClicked(id: Int, title: String)
    }
    
    /**
     * The two view type values are checked in onCreateViewHolder and returned from
     * getItemViewType.
     */
    val CONTENT_VIEW_TYPE = 0
    val LOADING_VIEW_TYPE = 1
    var listener: OnFollowedClicked? = null
    /**
     * updateData appends to this list in place, and onBindViewHolder indexes it directly by
     * adapter position.
     */
    var list: ArrayList<StoryItemModel> = ArrayList()
    /**
     * When true, one extra row after the end of list is the loading row. Change it through
     * setLoadingStatus so the RecyclerView is notified.
     */
    var isLoading: Boolean = false
    
    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    inner class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<TextView>(R.id.followedStoryTitle)
        val author = itemView.findViewById<TextView>(R.id.followedUserName)
        val category = itemView.findViewById<TextView>(R.id.followedStoryCategory)
        val fullImage = itemView.findViewById<SimpleDraweeView>(R.id.followedStoryFullImage)
    }
    
    /**
     * Any view type other than CONTENT_VIEW_TYPE gets the loading layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == CONTENT_VIEW_TYPE) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.followed_list_item, parent, false)
            holder = ContentViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.simple_loading_layout, parent, false)
            holder = LoadingViewHolder(v)
        }
        return holder
    }
    
    override fun getItemCount() = when (isLoading) {
        true -> list.size + 1
        false -> list.size
    }
    
    /**
     * Example: with 5 stories while loading, itemCount is 6, so position 5 is the loading row and
     * positions 0 to 4 are content.
     */
    override fun getItemViewType(position: Int) = when {
        isLoading && (position == itemCount - 1) -> LOADING_VIEW_TYPE
        else -> CONTENT_VIEW_TYPE
    }
    
    /**
     * Loading holders need no binding. Content positions map straight to list indexes because the
     * loading row always comes after the last story.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        if (holder is ContentViewHolder) {
            val item = list[pos]
            holder.title.text = item.title
            holder.category.text = Helpers.getCategoryName(holder.category.context, item.category)
            // Clearing the image stops a recycled row from showing the previous story's picture.
            if (item.postImage != null) {
                holder.fullImage.setImageURI(item.postImage)
            } else {
                holder.fullImage.setImageBitmap(null)
            }
            
            // The author name is filled in later by the lookup callback, unless the row was bound
            // to another story meanwhile. A null user leaves the author text null.
            holder.itemView.tag = item
            FBaseHelper.getUserByUID(item.userId) { user ->
                if (holder.itemView.tag === item) holder.author.text = user?.username
            }
            
            // The listener is read when the row is tapped, so a listener attached after binding
            // still receives clicks.
            holder.itemView.setOnClickListener {
                listener?.onItemClicked(item.id.toInt(), item.title)
            }
        }
    }
    
    fun setLoadingStatus(isLoading: Boolean) {
        this.isLoading = isLoading
        // isLoading is assigned before this call, so itemCount here already includes or excludes
        // the loading row, which is the last position.
        when {
            // Example: with 5 stories, switching loading on gives itemCount 6 and inserts at
            // position 5. Switching it off gives itemCount 5 and removes position 5.
            isLoading -> notifyItemInserted(itemCount - 1)
            else -> notifyItemRemoved(itemCount)
        }
    }
    
    fun updateData(dataList: List<StoryItemModel>) {
        // The callback receives list itself, not a copy, so the diff has to be calculated before
        // addAll changes it. Incoming items are appended, never swapped in, so the new list is
        // the old one followed by them.
        val diffResult = DiffUtil.calculateDiff(DiffFollowedUtil(list, list + dataList))
        list.addAll(dataList)
        diffResult.dispatchUpdatesTo(this)
    }
    
    fun attachListener(listener: OnFollowedClicked) {
        this.listener = listener
    }
    
    inner class DiffFollowedUtil(var oldList: List<StoryItemModel>, var newList: List<StoryItemModel>) :
        DiffUtil.Callback() {
        /**
         * Items with the same id count as the same story, so DiffUtil can report them as changed
         * instead of removed and inserted.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].id == newList[newItemPosition].id
        }
        
        override fun getOldListSize(): Int = oldList.size
        
        override fun getNewListSize(): Int = newList.size
        
        /**
         * Content equality relies on StoryItemModel's equals.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }
}
