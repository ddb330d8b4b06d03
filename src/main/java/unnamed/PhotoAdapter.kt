/*
 * Loads each photo path with Glide using fitCenter, so the whole picture shows without cropping;
 * the given Activity ties Glide's requests to its lifecycle.
 */
package unnamed

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fentaria.backup.xuyu.R

/** One full-size page per photo path for the watermark preview's ViewPager2. */
class PhotoAdapter(private val activity: Activity) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_watermark_photo) {

    override fun convert(holder: BaseViewHolder, item: String) {
        Glide.with(activity).load(item).fitCenter().into(holder.getView<ImageView>(R.id.iv_photo))
    }
}
