/*
 * Shows featured stories as rows, with an optional loading row at the end that follows a network
 * status. submitList swaps in a whole new list and redraws everything, while setNetworkState adds,
 * removes or refreshes only that last row. View type 0 is a story row and type 1 the loading row.
 * Each story row fetches its author name from FBaseHelper asynchronously and reports clicks,
 * together with the row view, to the attached listener.
 */
package zennetro.myscarystory.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.StoryItemModel
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.utils.NetworkStatus

class FeaturedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    var list: List<StoryItemModel> = mutableListOf()
    var listener: OnFeaturedClickListener? = null
    /**
     * Any value other than STATUS_LOADED adds one extra row after the stories.
     */
    var loadingStatus = NetworkStatus.STATUS_LOADED
    fun submitList(list: List<StoryItemModel>) {
        this.list = list
        notifyDataSetChanged()
    }

            //Item Clicked Listener
    interface OnFeaturedClickListener{
        fun onItemClicked(id: Int, title: String, postImage: String?, itemView: View)
    }
    fun attachListener(listener: OnFeaturedClickListener){
        this.listener = listener
    }
    class PagedFeaturedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText = itemView.findViewById<TextView>(R.id.featuredItemTitle)
        val authorText = itemView.findViewById<TextView>(R.id.featuredItemAuthor)
        val fullImage = itemView.findViewById<SimpleDraweeView>(R.id.featuredItemFullImage)
    }

    class LoadingFeaturedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == 0){
            val root = LayoutInflater.from(parent.context)
                .inflate(R.layout.featured_list_item, parent, false)
            PagedFeaturedViewHolder(root)
        }else{
            val root = LayoutInflater.from(parent.context)
                .inflate(R.layout.simple_loading_layout, parent, false)

            LoadingFeaturedViewHolder(root)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PagedFeaturedViewHolder) {
            val item = list[position]

            val postImage = item.postImage
            holder.itemView.setOnClickListener { listener?.onItemClicked(item.id.toInt(), item.title, item.postImage, holder.itemView) }
            holder.titleText.text = item.title

            //Getting Author From Database; a row bound to another story meanwhile keeps its author
            holder.itemView.tag = item
            FBaseHelper.getUserByUID(item.userId){ user ->
                if(holder.itemView.tag !== item) return@getUserByUID
                if(user != null){
                    holder.authorText.text = user.username
                }else{
                    holder.authorText.text = "Anonymous"
                }
            }

            if (postImage != null) {
                holder.fullImage.setImageURI(postImage)
            }else{
                // Views are reused, so a picture left by an earlier story is cleared.
                holder.fullImage.setImageBitmap(null)
            }
        }else{ /* LoadingFeaturedViewHolder --> Do Nothing */ }
    }

    override fun getItemViewType(position: Int): Int {
        // With 10 stories while loading, itemCount is 11 and only position 10 is type 1.
        if(hasExtraRow() && position == itemCount-1){
            return 1
        }else{
            return 0
        }
    }

    /**
     * For example, 10 stories while loading give 11 rows, the last being the loading row.
     */
    override fun getItemCount(): Int = list.size + if(hasExtraRow()) 1 else 0


    private fun hasExtraRow() = loadingStatus != NetworkStatus.STATUS_LOADED
    fun setNetworkState(newStatus: NetworkStatus) {
        val previousStatus = loadingStatus
        val hadExtraRow = hasExtraRow()
        loadingStatus = newStatus.status
        val hasExtraRow = hasExtraRow()
        if(hadExtraRow != hasExtraRow) {
            if(hadExtraRow){
                // itemCount already leaves out the removed row, so with 10 stories it is 10, the
                // index that row had.
                notifyItemRemoved(itemCount)
            }else{
                // itemCount now includes the new row, so with 10 stories the row is inserted at
                // index 10.
                notifyItemInserted(itemCount - 1)
            }
        }else{
            // The row stays, but the status moved between two non-loaded values, so only its
            // contents are redrawn.
            if(hasExtraRow && previousStatus != newStatus.status) {
                notifyItemChanged(itemCount-1)
            }
        }
    }

}
