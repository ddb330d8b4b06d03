/*
 * Shows a static backup tutorial screen. An integer extra holds a CourseKind ordinal, and that
 * kind picks the title string and the tutorial image. initData sets up the status bar for the top
 * bar and makes the back icon close the activity.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity

class BackupCourseActivity : BaseActivity() {

    /**
     * Callers pass these as ordinals, so WEIXIN is 0 and QQ is 1. Reordering the entries changes
     * which tutorial an existing caller opens.
     */
    enum class CourseKind {
        WEIXIN,
        QQ
    }

    override fun setContentLayout(): Int = R.layout.activity_backup_course

    override fun initData() {
        setStatusBar(findViewById<RelativeLayout>(R.id.rl_top), true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        when (readCourseKind()) {
            CourseKind.WEIXIN -> {
                findViewById<TextView>(R.id.tv_title).setText(R.string.backup_course_title_weixin)
                findViewById<ImageView>(R.id.iv_course_im).setImageResource(R.mipmap.backup_course_weixin)
            }
            CourseKind.QQ -> {
                findViewById<TextView>(R.id.tv_title).setText(R.string.backup_course_title_qq)
                findViewById<ImageView>(R.id.iv_course_im).setImageResource(R.mipmap.backup_course_qq)
            }
        }
    }

    // Out-of-range extras are clamped to a valid kind.
    private fun readCourseKind(): CourseKind {
        // A missing extra defaults to 0, which is WEIXIN. A value of -3 becomes 0, and 5 becomes
        // 1, which is QQ.
        val ordinal = intent.getIntExtra(EXTRA_COURSE_KIND, 0).coerceIn(0, CourseKind.values().lastIndex)
        return CourseKind.values()[ordinal]
    }

    companion object {
        /**
         * Intent key under which callers put the Int ordinal of the wanted CourseKind.
         */
        const val EXTRA_COURSE_KIND = "extra_course_kind"
    }
}
