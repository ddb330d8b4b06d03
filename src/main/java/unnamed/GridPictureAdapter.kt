package unnamed

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.stitch.model.ChoosePicBean

/**
 * Picture grid of the stitch chooser (types 1 and 2 share the picture cell; the span lookup gives the
 * width). In mode 1 (pick several) each cell shows its tick.
 */
class GridPictureAdapter(pictures: MutableList<ChoosePicBean>, private val mode: Int) :
    BaseMultiItemQuickAdapter<ChoosePicBean, BaseViewHolder>(pictures) {

    init {
        addItemType(1, R.layout.item_choose_picture)
        addItemType(2, R.layout.item_choose_picture)
        addChildClickViewIds(R.id.camera_item_choose_picture_pic)
    }

    override fun convert(holder: BaseViewHolder, item: ChoosePicBean) {
        Glide.with(context).load(item.url).centerCrop()
            .into(holder.getView<ImageView>(R.id.camera_item_choose_picture_pic))
        holder.setGone(R.id.camera_item_choose_picture_check, mode != 1)
        holder.setImageResource(
            R.id.camera_item_choose_picture_check,
            if (item.isChecked) R.mipmap.ic_image_checked else R.mipmap.ic_image_unchecked
        )
    }
}
