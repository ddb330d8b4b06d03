/*
 * Shows album pictures as centre-cropped thumbnails with a tick drawn from isChoose. toggleSelect
 * flips the flag on the bean itself and redraws that row, so the chosen set lives in the adapter's
 * data list.
 */
package unnamed

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.mark.model.WatermarkAlbumBean

/** Album grid of the watermark tool; the tick (iv_album_state) shows and flips isChoose. */
class WatermarkAlbumAdapter(private val activity: Activity) :
    BaseQuickAdapter<WatermarkAlbumBean, BaseViewHolder>(R.layout.item_watermark_album) {

    override fun convert(holder: BaseViewHolder, item: WatermarkAlbumBean) {
        Glide.with(activity).load(item.path).centerCrop().into(holder.getView<ImageView>(R.id.iv_album_pic))
        holder.setImageResource(
            R.id.iv_album_state,
            if (item.isChoose) R.mipmap.ic_image_checked else R.mipmap.ic_image_unchecked
        )
    }

    fun toggleSelect(position: Int) {
        // position must lie inside data, or the index lookup throws.
        val item = data[position]
        item.isChoose = !item.isChoose
        notifyItemChanged(position)
    }
}
