/*
 * Shows stories from a paged list, each row with a title, a story picture, and the author's
 * picture and name. PagedListAdapter supplies the items and uses diffUtil to decide which rows
 * change between lists. Rows whose item has not loaded yet show filler instead. Author details
 * arrive from FBaseHelper after binding, and a tag on the row view stops a late answer from
 * landing on a reused row. Clicks pass the story id, title and picture to the listener set through
 * attachListener.
 */
package zennetro.myscarystory.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.StoryItemModel
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.utils.Helpers

class PagedCategoryAdapter : PagedListAdapter<StoryItemModel, PagedCategoryAdapter.PagedCategoryViewHolder>(diffUtil) {

    var listener: OnCategoryItemClickListener? = null

    class PagedCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText = itemView.findViewById<TextView>(R.id.categoryItemTitle)
        val authorImage = itemView.findViewById<SimpleDraweeView>(R.id.categoryItemUserImage)
        val authorText = itemView.findViewById<TextView>(R.id.categoryItemAuthor)
        val fullImage = itemView.findViewById<SimpleDraweeView>(R.id.categoryItemFullImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagedCategoryViewHolder {
        val root = LayoutInflater.from(parent.context)
            .inflate(R.layout.category_list_item, parent, false)
        return PagedCategoryViewHolder(root)
    }

    override fun onBindViewHolder(holder: PagedCategoryViewHolder, position: Int) {
        val item = getItem(position)
        // The tag is set even for null items, so a pending author lookup for an earlier item is
        // dropped once this row shows a placeholder.
        holder.itemView.tag = item
        // getItem gives null for a placeholder that has not loaded. Such rows get fixed-width
        // filler text of 14 and 7 characters, no pictures and no click.
        if(item != null){
            // The listener is read at click time, so one attached after binding still receives
            // clicks.
            holder.itemView.setOnClickListener { listener?.onItemClicked(item.id.toInt(), item.title, item.postImage) }
            holder.titleText.text = item.title
            val postImage = item.postImage
            if (postImage != null) {
                holder.fullImage.setImageURI(postImage)
            }else{
                // Clears the picture an earlier item left in this reused row.
                holder.fullImage.setImageBitmap(null)
            }
            FBaseHelper.getUserByUID(item.userId){ user ->
                // A row bound to another item meanwhile keeps what that item shows.
                if (holder.itemView.tag !== item) return@getUserByUID
                val uri = user?.imageUri
                if (uri != null) {
                    holder.authorImage.setImageURI(uri)
                } else {
                    // When there is no user or no image URI, the local no_image drawable is shown
                    // through a resource URI.
                    holder.authorImage.setImageURI(Helpers.getUriForResource(R.drawable.no_image))
                }

                val username = user?.username
                if(username != null){
                    holder.authorText.text = username
                }else{
                    holder.authorText.text = "Annonymous"
                }
            }

        }else{
            // Removes the click handler left by a loaded item, so tapping a placeholder row does
            // nothing.
            holder.itemView.setOnClickListener(null)
            holder.fullImage.setImageBitmap(null)
            holder.authorImage.setImageBitmap(null)
            holder.titleText.text = "\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588"
            holder.authorText.text = "\u2588\u2588\u2588\u2588\u2588\u2588\u2588"
        }
    }

    fun attachListener(listener: OnCategoryItemClickListener){
        this.listener = listener
    }

    interface OnCategoryItemClickListener{
        fun onItemClicked(id: Int, title: String, postImage: String?)
    }

    companion object{

        /**
         * Items match by id. Contents compare the title and image, so an item with the same id
         * is rebound when either differs.
         */
        val diffUtil = object : DiffUtil.ItemCallback<StoryItemModel>() {
            override fun areItemsTheSame(oldItem: StoryItemModel, newItem: StoryItemModel): Boolean =
                oldItem.id == newItem.id

            // userId is not compared, so a change of author alone does not rebind the row, and the
            // author already fetched stays on screen.
            override fun areContentsTheSame(oldItem: StoryItemModel, newItem: StoryItemModel): Boolean =
                oldItem.title == newItem.title && oldItem.postImage == newItem.postImage

        }

    }
}
