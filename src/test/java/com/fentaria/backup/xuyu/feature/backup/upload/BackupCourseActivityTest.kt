/*
 * Opens each tutorial from its card on the home tab and checks the BackupCourseActivity built from
 * the captured intent. It checks the title text and the mipmap the picture came from, then that
 * the back button finishes the screen. The WeChat and QQ cards are walked in one loop, with each
 * card paired to its expected title and picture.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.openHome
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.started
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupCourseActivityTest {

    /** The WeChat and the QQ tutorial, each opened from its home-tab card, show their title and picture. */
    @Test
    fun tutorialsShowTitleAndPicture() {
        val home = openHome().second.requireView()
        for ((card, title, picture) in listOf(
            Triple(R.id.iv_wxbfjc, "微信聊天记录备份教程", R.mipmap.backup_course_weixin),
            Triple(R.id.iv_qqbfjc, "QQ聊天记录备份教程", R.mipmap.backup_course_qq),
        )) {
            val intent = started { home.findViewById<View>(card).performClick() }
            val course = Robolectric.buildActivity(BackupCourseActivity::class.java, intent).setup().get()
            assertEquals(title, course.findViewById<TextView>(R.id.tv_title).text.toString())
            val image = course.findViewById<ImageView>(R.id.iv_course_im).drawable
            // createdFromResId is Robolectric's record of the resource the drawable was loaded
            // from, so the check does not depend on pixels.
            assertEquals(picture, shadowOf(image).createdFromResId)
            course.findViewById<View>(R.id.iv_back).performClick()
            assertTrue(course.isFinishing)
        }
    }
}
