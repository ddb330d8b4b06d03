package unnamed

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fentaria.backup.xuyu.R

/** The stitch preview: the chosen pictures one under another at full width. */
class PuzzleAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_puzzle) {
    override fun convert(holder: BaseViewHolder, item: String) {
        Glide.with(context).load(item).into(holder.getView<ImageView>(R.id.iv_puzzle))
    }
}
