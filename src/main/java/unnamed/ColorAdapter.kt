/*
 * Draws each TextColorBean as an oval filled with its colour string and outlined in light grey,
 * and shows a ring view for the selected one; PaintColorAdapter reuses it unchanged.
 */
package unnamed

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.canvas.model.TextColorBean

/** Colour dots of the text tool; the selected colour gets a ring. */
open class ColorAdapter : BaseQuickAdapter<TextColorBean, BaseViewHolder>(R.layout.item_color) {

    override fun convert(holder: BaseViewHolder, item: TextColorBean) {
        holder.getView<View>(R.id.v_color).background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such
            // as one without the leading #.
            setColor(Color.parseColor(item.colorStr))
            setStroke(1, Color.LTGRAY)
        }
        // Only true shows the ring; setting visibility every time clears the ring a recycled row
        // may carry.
        holder.setVisible(R.id.v_color_ring, item.isSelect == true)
    }
}
