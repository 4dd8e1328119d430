/*
 * Shows a list of categories in a RecyclerView, one category_row per entry with its image resource
 * and title. swapData replaces the whole list and redraws every row. A row click hands the
 * category number, title and image resource to whichever listener is set when the click happens.
 */
package zennetro.myscarystory.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import zennetro.myscarystory.R
import zennetro.myscarystory.custom_views.RoundedImageView
import zennetro.myscarystory.utils.CategoryVM

class CategoryAdapter : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    var listener: OnCategoryClickListener? = null
    /**
     * Starts empty, so getItemCount is zero until swapData is called; swapData keeps the given
     * list by reference.
     */
    private var data: List<CategoryVM> = mutableListOf()

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        fun bind(item: CategoryVM){
            itemView.findViewById<RoundedImageView>(R.id.categoryImage).setImageResource(item.image)
            itemView.findViewById<TextView>(R.id.categoryTitle).text = item.title
            // The listener is read when the click happens, so one attached after binding still
            // gets clicks, and nothing fires while it is null.
            itemView.setOnClickListener(View.OnClickListener {
                listener?.onItemClicked(item.categoryNum, item.title, item.image)
            })
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.category_row,parent,false)
        return CategoryViewHolder(itemView)
    }

    override fun getItemCount(): Int  = data.size

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(data[position])
    }

    fun swapData(data: List<CategoryVM>){
        this.data = data
        notifyDataSetChanged()
    }

    fun attachListener(listener: OnCategoryClickListener) {
        this.listener = listener
    }

    interface OnCategoryClickListener{
        fun onItemClicked(id:Int, title:String, imageRes: Int)
    }

}
