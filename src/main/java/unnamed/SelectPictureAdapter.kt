/*
 * Picker grid that mixes a camera tile with gallery pictures, picking the layout by the item's
 * type; selection lives as isSelected flags on the beans, which setSelectedPosition narrows to one
 * and the two readers scan.
 */
package unnamed

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.listener.GridSpanSizeLookup
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.picker.model.SelectPictureBean

/** Picker grid: type 0 is the camera tile, type 1 a gallery picture; one picture at a time is selected. */
class SelectPictureAdapter(pictures: ArrayList<SelectPictureBean>) :
    BaseMultiItemQuickAdapter<SelectPictureBean, BaseViewHolder>(pictures) {

    /** Property form of the library's setGridSpanSizeLookup (the picker assigns it). */
    var gridSpanSizeLookup: GridSpanSizeLookup? = null
        /**
         * JvmName keeps the generated setter from clashing with the library's
         * setGridSpanSizeLookup; assigning the property also hands the lookup to the library.
         */
        @JvmName("assignGridSpanSizeLookup") set(value) {
            field = value
            setGridSpanSizeLookup(value)
        }

    init {
        addItemType(SelectPictureBean.TYPE_CAMERA, R.layout.item_select_picture_camera)
        addItemType(SelectPictureBean.TYPE_IMAGE, R.layout.item_select_picture_image)
        addChildClickViewIds(R.id.iv_image_button, R.id.iv_image, R.id.iv_image_selected)
    }

    override fun convert(holder: BaseViewHolder, item: SelectPictureBean) {
        // The camera tile has no picture or tick to bind.
        if (item.type != SelectPictureBean.TYPE_IMAGE) return
        Glide.with(context).load(item.path).centerCrop().into(holder.getView<ImageView>(R.id.iv_image))
        holder.setImageResource(
            R.id.iv_image_selected,
            if (item.isSelected) R.mipmap.ic_image_checked else R.mipmap.ic_image_unchecked
        )
    }

    fun setSelectedPosition(position: Int) {
        // Only rows whose flag changes are redrawn: moving the selection from 3 to 5 notifies rows
        // 3 and 5. A position outside the list clears every flag.
        data.forEachIndexed { i, bean ->
            if (bean.isSelected != (i == position)) {
                bean.isSelected = i == position
                notifyItemChanged(i)
            }
        }
    }

    fun getSelectedPath(): String? = data.firstOrNull { it.isSelected }?.path

    fun hasSelection(): Boolean = data.any { it.isSelected }
}
