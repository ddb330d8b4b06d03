/*
 * Sets up the image-tools portal screen. initView sets dark status-bar text and attaches
 * long-throttled click handlers to five image cards. Each handler runs a permission check on the
 * host activity and starts its tool only from inside that check's callback. Three cards share
 * openPicker and differ only in the integer mode they forward. The watermark card asks for camera
 * and storage together.
 */
package com.fentaria.backup.xuyu.feature.imagetools.portal

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.kit.ImageToolsBaseFragment
import com.fentaria.backup.xuyu.feature.imagetools.mark.WatermarkCameraActivity
import com.fentaria.backup.xuyu.feature.imagetools.picker.SelectPictureActivity
import com.fentaria.backup.xuyu.feature.imagetools.stitch.ChoosePictureActivity
import com.gyf.immersionbar.ImmersionBar
import unnamed.ActivityNavigator
import unnamed.ThrottledClicks
import unnamed.toolsCheckCameraAndStoragePermission
import unnamed.toolsCheckPermission

/**
 * Portal with the image-tool cards. Each card checks permissions and then opens
 * its tool: the stitch chooser, the picture picker for a given tool type, or the
 * watermark camera.
 */
class ImageToolsFragment : ImageToolsBaseFragment() {

    override fun getLayoutId() = R.layout.fragment_image_tools

    override fun initView(savedInstanceState: Bundle?) {
        // statusBarDarkFont draws the status-bar text and icons dark, and init applies that
        // setting to the host activity's window.
        ImmersionBar.with(requireActivity()).statusBarDarkFont(true).init()
        // setupCardClicks calls requireView, which throws if the fragment has no view yet, so it
        // must run after the layout is inflated.
        setupCardClicks()
    }

    /**
     * Nothing is preloaded; all work starts from card clicks.
     */
    override fun initData() {}

    private fun setupCardClicks() {
        // The long throttle ignores repeated taps within its window, so a quick double tap does
        // not start the same tool twice.
        ThrottledClicks.setOnClickThrottledLong(
            requireView().findViewById<ImageView>(R.id.card_image_stitch),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    openStitchChooser()
                }
            },
        )
        ThrottledClicks.setOnClickThrottledLong(
            requireView().findViewById<ImageView>(R.id.card_image_paint_clear),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    openPicker(PAINT_CLEAR)
                }
            },
        )
        ThrottledClicks.setOnClickThrottledLong(
            requireView().findViewById<ImageView>(R.id.card_image_text_merge),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    openPicker(TEXT_CLEAR)
                }
            },
        )
        ThrottledClicks.setOnClickThrottledLong(
            requireView().findViewById<ImageView>(R.id.card_text_add),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    openPicker(TEXT_ADD)
                }
            },
        )
        ThrottledClicks.setOnClickThrottledLong(
            requireView().findViewById<ImageView>(R.id.card_image_protect),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    // The watermark camera needs the camera as well as storage, so this card uses
                    // the combined check instead of toolsCheckPermission.
                    requireActivity().toolsCheckCameraAndStoragePermission {
                        startActivity(Intent(requireContext(), WatermarkCameraActivity::class.java))
                    }
                }
            },
        )
    }

    /**
     * Stitch opens [ChoosePictureActivity] directly instead of [SelectPictureActivity].
     */
    private fun openStitchChooser() {
        requireActivity().toolsCheckPermission {
            startActivity(Intent(requireContext(), ChoosePictureActivity::class.java))
        }
    }

    /**
     * Opens [SelectPictureActivity] with the tool type passed as "camera_type".
     */
    private fun openPicker(mode: Int) {
        requireActivity().toolsCheckPermission {
            // The mode travels as the camera_type extra; for example, the text-add card sends 8.
            ActivityNavigator.internalStartActivity(
                requireActivity(),
                SelectPictureActivity::class.java,
                arrayOf<Pair<String, Any?>>("camera_type" to mode),
            )
        }
    }

    /**
     * Mode codes are forwarded as camera_type to the picker. They are separate from
     * SelectPictureBean's cell kinds 0 and 1.
     */
    companion object {
        const val PAINT_CLEAR = 6
        const val TEXT_CLEAR = 7
        const val TEXT_ADD = 8
    }
}
