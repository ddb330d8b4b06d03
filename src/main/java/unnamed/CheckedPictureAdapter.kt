/*
 * Binds each picture path of the strip to a Glide thumbnail and sends taps on its remove mark to
 * the one registered listener with the row's adapter position. The adapter never removes the item
 * itself, so the listener has to change the data and notify.
 */
package unnamed

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fentaria.backup.xuyu.R

/** The strip of chosen pictures, in pick order; "×" on a picture asks to remove it. */
class CheckedPictureAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_checked_picture) {

    interface OnRemoveListener {
        fun onRemove(position: Int)
    }

    private var removeListener: OnRemoveListener? = null

    fun setOnRemoveListener(listener: OnRemoveListener) {
        removeListener = listener
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        Glide.with(context).load(item).centerCrop().into(holder.getView<ImageView>(R.id.iv_checked_pic))
        holder.getView<android.view.View>(R.id.tv_checked_remove).setOnClickListener {
            // The position is read when the click happens, not captured at bind time, so it stays
            // correct after earlier rows are removed; NO_POSITION skips the call.
            val position = holder.bindingAdapterPosition
            if (position != androidx.recyclerview.widget.RecyclerView.NO_POSITION) removeListener?.onRemove(position)
        }
    }
}
