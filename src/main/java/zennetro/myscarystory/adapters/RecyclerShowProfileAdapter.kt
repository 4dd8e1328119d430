/*
 * Shows a list of user stories in a RecyclerView, where each row is inflated from sp_list_item and
 * displays a title, a like count and an image loaded through a Fresco SimpleDraweeView. Callers
 * replace the whole data set with swapList, which redraws every row. They register a click
 * callback with attachListener, and a tapped row reports its story's id, title and image URI to
 * that callback.
 */
package zennetro.myscarystory.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.UserStoriesModel

class RecyclerShowProfileAdapter : RecyclerView.Adapter<RecyclerShowProfileAdapter.UserStoriesViewHolder>() {

    var list: List<UserStoriesModel> = listOf()
    var listener : OnUserStoriesClick? = null

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserStoriesViewHolder {
        val inf = LayoutInflater.from(parent.context)
        val view = inf.inflate(R.layout.sp_list_item, parent, false)
        return UserStoriesViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserStoriesViewHolder, position: Int) {
        val item = list[position]
        // The click handler captures the item bound at this moment and is set again on each
        // rebind, so a recycled row reports the story it currently shows; with no listener
        // attached, a tap does nothing.
        holder.itemView.setOnClickListener {
            listener?.onItemClicked(item.id, item.title, item.imageUri)
        }
        holder.titleText.text = item.title
        holder.ghostCount.text = item.likes.toString()
        // Without the else branch, a recycled row whose story has no image could keep the picture
        // of the story it showed before.
        if (item.imageUri != null) {
            holder.fullImage.setImageURI(item.imageUri)
        } else {
            holder.fullImage.setImageBitmap(null)
        }
    }

    fun swapList(newList: List<UserStoriesModel>) {
        list = newList
        notifyDataSetChanged()
    }

    fun attachListener(listener: OnUserStoriesClick){
        this.listener = listener
    }

    class UserStoriesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.spListTitle)
        val ghostCount: TextView = itemView.findViewById(R.id.spListGhostCount)
        val fullImage: SimpleDraweeView = itemView.findViewById(R.id.spListFullImage)
    }

    interface OnUserStoriesClick {
        fun onItemClicked(id: Int, title: String, postImage: String?)
    }

}
