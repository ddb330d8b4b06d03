/*
 * Base activity for image tools: onCreate applies the app theme, sets the subclass layout, styles
 * the system bars, then calls initView and then initData. It also owns one lazily created progress
 * dialog that the two helper methods show and dismiss.
 */
package com.fentaria.backup.xuyu.feature.imagetools.kit

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.gyf.immersionbar.ImmersionBar
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.dialog.ProgressDialogFragment

abstract class ImageToolsBaseActivity : AppCompatActivity() {
    private var progressDialog: ProgressDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme applies to views created during creation.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // A subclass returning 0 gets no content view set here.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId())
        }

        ImmersionBar.with(this)
            .statusBarDarkFont(true)  // 设置状态栏深色字体
            .navigationBarColor(R.color.color_ffffff)  // 设置导航栏颜色
            .init()

        initView(savedInstanceState)
        initData()
    }

    abstract fun getLayoutId(): Int
    abstract fun initView(savedInstanceState: Bundle?)
    abstract fun initData()

    fun showProgressDialog(messageResId: Int) {
        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance()
        }
        progressDialog?.let { dialog ->
            if (!dialog.isAdded) {
                dialog.show(supportFragmentManager, messageResId, false)
            }
        }
    }

    fun dismissProgressDialog() {
        progressDialog?.let { dialog ->
            if (dialog.isVisible) {
                dialog.dismiss()
            } else {
                // When the dialog is not visible yet, it is flagged through
                // setDismissWhenShown(true) instead of being dismissed directly.
                dialog.setDismissWhenShown(true)
            }
        }
    }
}
