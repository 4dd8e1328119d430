/*
 * Shows a paged list of stories in a RecyclerView, with one extra loading row at the end whenever
 * the status set through setNetworkState is not STATUS_LOADED. The item count, the view type of
 * the last position and the notify calls in setNetworkState all depend on hasExtraRow. Assigning
 * loadingStatus directly would skip those notify calls and leave RecyclerView with a stale count.
 * Story rows bind from getItem, fetch the author's username through a FBaseHelper callback, and
 * report clicks to the listener set with attachListener.
 */
package zennetro.myscarystory.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.StoryItemModel
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.utils.NetworkStatus
import zennetro.myscarystory.utils.getCategoryName

class PagedLatestAdapter : PagedListAdapter<StoryItemModel, RecyclerView.ViewHolder>(diffUtil) {
    companion object {
        /**
         * Rows are matched by id, and areContentsTheSame then decides whether a matched row is
         * rebound.
         */
        val diffUtil: DiffUtil.ItemCallback<StoryItemModel> = object : DiffUtil.ItemCallback<StoryItemModel>() {
            override fun areItemsTheSame(oldItem: StoryItemModel, newItem: StoryItemModel) : Boolean {
                return (oldItem.id == newItem.id)
            }

            override fun areContentsTheSame(oldItem: StoryItemModel, newItem: StoryItemModel) : Boolean {
                // The shown title, like count and image are compared, so a change to any of them
                // under the same id rebinds the row.
                return (oldItem.title == newItem.title && oldItem.likes == newItem.likes && oldItem.postImage == newItem.postImage)
            }

        }
    }

    interface OnLatestClickListener {
        fun onItemClicked(id: Int, title: String, postImage: String?)
    }

    /**
     * While this is null, clicks on rows do nothing.
     */
    var listener: OnLatestClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder {
        val view: View
        val holder: RecyclerView.ViewHolder
        // getItemViewType returns 0 for story rows and 1 for the loading row, so every value other
        // than 0 gets the loading layout.
        when (viewType) {
            0 -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.latest_list_item, parent, false)
                holder = PagedLatestViewHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.simple_loading_layout, parent, false)
                holder = LoadingLatestViewHolder(view)
            }
        }

        return holder
    }

    /**
     * Loading holders have nothing to bind, so only story holders are bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PagedLatestViewHolder -> holder.bind(position)
        }
    }

    fun attachListener(listener: OnLatestClickListener) {
        this.listener = listener
    }

    // The last row shows the loading indicator while a load status is set
    override fun getItemViewType(position: Int) : Int {
        return if (hasExtraRow() && position == itemCount - 1) {
            1
        }
        else 0
    }

    /**
     * For example, with 20 loaded items and a loading status the count is 21, and index 20 is the
     * loading row.
     */
    override fun getItemCount() : Int {
        return super.getItemCount() + if (hasExtraRow()) { 1 } else 0
    }

    private fun hasExtraRow() : Boolean {
        return loadingStatus != NetworkStatus.STATUS_LOADED
    }

    inner class PagedLatestViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(position: Int) {
            // getItem returns null for a placeholder that has not loaded yet. The else branch
            // fills the row with block characters instead, with no click, image or background.
            val model: StoryItemModel? = getItem(position)
            // The tag records which model this row currently shows, and the username callback
            // compares against it by identity.
            view.tag = model
            if (model != null) {
                view.setOnClickListener {
                    // The id is narrowed with toInt before it is passed to the listener.
                    listener?.onItemClicked(model.id.toInt(), model.title, model.postImage)
                }

                view.findViewById<TextView>(R.id.latestItemTitle).text = model.title
                view.findViewById<TextView>(R.id.latestItemCount).text = model.likes.toString()
                view.findViewById<SimpleDraweeView>(R.id.latestItemFullImage).setImageURI(model.postImage)
                // The data container is coloured only when there is an image behind it, and is
                // transparent otherwise.
                if (model.postImage != null) {
                    view.findViewById<LinearLayout>(R.id.latestItemDataContainer).setBackgroundColor(Color.parseColor("#E6424242"))
                }
                else {
                    view.findViewById<LinearLayout>(R.id.latestItemDataContainer).setBackgroundColor(Color.TRANSPARENT)
                }

                // The username arrives in a callback, and a null user falls back to block
                // characters. A row bound to another item meanwhile keeps what that item shows.
                FBaseHelper.getUserByUID(model.userId) { user ->
                    if (view.tag !== model) return@getUserByUID
                    val username = user?.username ?: "\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588"
                    view.findViewById<TextView>(R.id.latestItemData).text = view.context.getString(R.string.latestItemTmp, username, view.context.getCategoryName(model.category))
                }
            }
            else {
                view.setOnClickListener(null)
                view.findViewById<SimpleDraweeView>(R.id.latestItemFullImage).setImageBitmap(null)
                view.findViewById<LinearLayout>(R.id.latestItemDataContainer).setBackgroundColor(Color.TRANSPARENT)
                view.findViewById<TextView>(R.id.latestItemTitle).text = "\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588"
                view.findViewById<TextView>(R.id.latestItemCount).text = "\u2588\u2588\u2588"
                view.findViewById<TextView>(R.id.latestItemData).text = "\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588"
            }
        }
    }

    /**
     * Starts as loaded, so there is no extra row until a different status arrives.
     */
    var loadingStatus: Int = NetworkStatus.STATUS_LOADED
    fun setNetworkState(newStatus: NetworkStatus) {
        val previousStatus = loadingStatus
        // The extra-row check is taken before and after the update, so the right notify call can
        // be chosen.
        val hadExtraRow = hasExtraRow()
        loadingStatus = newStatus.status
        val hasExtraRow = hasExtraRow()
        if (hadExtraRow != hasExtraRow) {
            if (hadExtraRow) {
                // After the update, itemCount no longer counts the row, so it equals the row's old
                // index. For example, with 20 items the row at index 20 is removed and itemCount
                // is now 20.
                notifyItemRemoved(itemCount)
            }
            else {
                // After the update, itemCount includes the new row, so itemCount - 1 is its index.
                notifyItemInserted(itemCount - 1)
            }
        }
        else if (hasExtraRow && previousStatus != newStatus.status) {
            // The row stays, but the status changed between two non-loaded values, so it is
            // refreshed in place.
            notifyItemChanged(itemCount - 1)
        }
    }

    /**
     * Holds the loading layout and binds no data.
     */
    class LoadingLatestViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
