/*
 * Runs a four-tab screen that shows one fragment at a time in fl_container. Every switch goes
 * through switchTab, which opens one FragmentTransaction and passes every fragment created so far
 * to ฟผผฟฟ. It then resets all four tab views and handles the chosen position: the fragment is
 * created on first use and passed with fl_container to ภฟฟภฟผภผภผ, or on later use passed to
 * ภพฟพฟผฟผพ, and the transaction ends with ฟผผผภฟภฟผ. The four nullable fragment fields are the
 * shared state, where null means that tab has never been opened.
 */
package com.fentaria.backup.xuyu.activity

import android.content.Intent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import com.gyf.immersionbar.ImmersionBar
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import com.fentaria.backup.xuyu.feature.backup.home.BackupRecordFragment
import com.fentaria.backup.xuyu.feature.cloud.CloudFragment
import com.fentaria.backup.xuyu.feature.imagetools.portal.ImageToolsFragment
import com.fentaria.backup.xuyu.feature.mine.MineFragment
import kotlinx.android.synthetic.main.activity_main.*
import unnamed.AppUtils
import unnamed.ภฟฟภฟผภผภผ
import unnamed.ภพฟพฟผฟผพ
import unnamed.ฟผผฟฟ
import unnamed.ฟผผผภฟภฟผ

class MainActivity : BaseActivity() {

    /**
     * Starts at 0, so the first back press always lands in the toast branch, because the current
     * time minus 0 is far above 2000.
     */
    private var lastBackPressTime: Long = 0

    /**
     * Each fragment is built lazily by switchTab and kept here, so later switches reuse the same
     * instance instead of creating a new one.
     */
    private var cloudFragment: CloudFragment? = null
    private var backupRecordFragment: BackupRecordFragment? = null
    private var imageToolsFragment: ImageToolsFragment? = null
    private var mineFragment: MineFragment? = null

    override fun setContentLayout(): Int {
        return R.layout.activity_main
    }

    override fun initData() {
        // 选中传入的tab，默认第一个
        switchTab(intent.getIntExtra("selectTab", 1))

        // Each listener goes through a handler that ignores taps on the tab that is already
        // selected.
        tab_1.setOnClickListener { onTab1Clicked(it) }
        tab_2.setOnClickListener { onTab2Clicked(it) }
        tab_3.setOnClickListener { onTab3Clicked(it) }
        tab_4.setOnClickListener { onTab4Clicked(it) }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    /**
     * Public route to switchTab with no isSelected guard, so selecting the current tab runs the
     * whole transaction again.
     */
    fun selectTab(position: Int) {
        switchTab(position)
    }

    private fun onTab1Clicked(view: View) {
        // isSelected is set only by switchTab and cleared by resetTabs, so it marks the one tab
        // currently shown.
        if (tab_1.isSelected) {
            return
        }
        switchTab(1)
    }

    private fun onTab2Clicked(view: View) {
        if (tab_2.isSelected) {
            return
        }
        switchTab(2)
    }

    private fun onTab3Clicked(view: View) {
        if (tab_3.isSelected) {
            return
        }
        switchTab(3)
    }

    private fun onTab4Clicked(view: View) {
        if (tab_4.isSelected) {
            return
        }
        switchTab(4)
    }

    /**
     * Exits on the second press within 2000 ms. For example, a press at 10000 ms shows the toast
     * and stores 10000. A press at 11500 gives a gap of 1500 and finishes. A press at 12500
     * instead gives 2500, so it shows the toast again and stores 12500.
     */
    override fun onBackPressed() {
        // 获取当前时间戳
        val currentTime = System.currentTimeMillis()

        // 判断两次点击间隔是否超过2秒
        if (currentTime - lastBackPressTime > 2000) {
            AppUtils.showShortToast(this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u7a0b\u5e8f")
            // 更新上一次点击时间戳
            lastBackPressTime = currentTime
        } else {
            finish() // 关闭当前页面
        }
    }

    /**
     * hideFragments and resetTabs run before the when block so only the chosen tab ends up
     * highlighted. A position outside 1 to 4 matches no branch, which leaves every tab unselected
     * and never calls ฟผผผภฟภฟผ on the transaction.
     */
    private fun switchTab(position: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        hideFragments(transaction)
        resetTabs()
        when (position) {
            1 -> {
                ImmersionBar.with(this).statusBarDarkFont(true).init()
                if (cloudFragment == null) {
                    cloudFragment = CloudFragment()
                    // Only the first selection of this tab reaches this call. For example,
                    // switchTab(1) at startup sees cloudFragment as null, so it creates the
                    // fragment and attaches it to fl_container.
                    transaction.ภฟฟภฟผภผภผ(R.id.fl_container, cloudFragment!!)
                } else {
                    transaction.ภพฟพฟผฟผพ(cloudFragment!!)
                }
                tv_1.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                iv_1.setImageResource(R.mipmap.tab_home_selected)

                tab_1.isSelected = true
                transaction.ฟผผผภฟภฟผ()
            }

            2 -> {
                ImmersionBar.with(this).statusBarDarkFont(true).init()
                if (backupRecordFragment == null) {
                    backupRecordFragment = BackupRecordFragment()
                    transaction.ภฟฟภฟผภผภผ(R.id.fl_container, backupRecordFragment!!)
                } else {
                    transaction.ภพฟพฟผฟผพ(backupRecordFragment!!)
                }
                tv_2.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                iv_2.setImageResource(R.mipmap.tab_bfjl_selected)

                tab_2.isSelected = true
                transaction.ฟผผผภฟภฟผ()
            }

            3 -> {
                ImmersionBar.with(this).statusBarDarkFont(true).init()
                if (imageToolsFragment == null) {
                    imageToolsFragment = ImageToolsFragment()
                    transaction.ภฟฟภฟผภผภผ(R.id.fl_container, imageToolsFragment!!)
                } else {
                    transaction.ภพฟพฟผฟผพ(imageToolsFragment!!)
                }
                tv_3.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                iv_3.setImageResource(R.mipmap.tab_imagetools_selected)

                tab_3.isSelected = true
                transaction.ฟผผผภฟภฟผ()
            }

            4 -> {
                ImmersionBar.with(this).statusBarDarkFont(true).init()
                if (mineFragment == null) {
                    mineFragment = MineFragment()
                    transaction.ภฟฟภฟผภผภผ(R.id.fl_container, mineFragment!!)
                } else {
                    transaction.ภพฟพฟผฟผพ(mineFragment!!)
                }
                tv_4.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                iv_4.setImageResource(R.mipmap.tab_mine_selected)

                tab_4.isSelected = true
                transaction.ฟผผผภฟภฟผ()
            }
        }
    }

    /**
     * The parameter is nullable; with null, every safe call is skipped and nothing is passed to
     * ฟผผฟฟ.
     */
    private fun hideFragments(transaction: FragmentTransaction?) {
        cloudFragment?.let {
            transaction?.ฟผผฟฟ(it)
        }
        backupRecordFragment?.let {
            transaction?.ฟผผฟฟ(it)
        }
        imageToolsFragment?.let {
            transaction?.ฟผผฟฟ(it)
        }
        mineFragment?.let {
            transaction?.ฟผผฟฟ(it)
        }
    }

    /**
     * Puts all four tabs in their unselected icon and the d6d6d6 text color; switchTab then
     * overwrites just the chosen tab with its selected icon and colorAccent.
     */
    private fun resetTabs() {
        tab_1.isSelected = false
        tab_2.isSelected = false
        tab_3.isSelected = false
        tab_4.isSelected = false
        iv_1.setImageResource(R.mipmap.tab_home)
        iv_2.setImageResource(R.mipmap.tab_bfjl)
        iv_3.setImageResource(R.mipmap.tab_imagetools)
        iv_4.setImageResource(R.mipmap.tab_mine)
        tv_1.setTextColor(ContextCompat.getColor(this, R.color.color_d6d6d6))
        tv_2.setTextColor(ContextCompat.getColor(this, R.color.color_d6d6d6))
        tv_3.setTextColor(ContextCompat.getColor(this, R.color.color_d6d6d6))
        tv_4.setTextColor(ContextCompat.getColor(this, R.color.color_d6d6d6))
    }
}
