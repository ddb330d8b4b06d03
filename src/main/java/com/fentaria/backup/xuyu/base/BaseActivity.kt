package com.fentaria.backup.xuyu.base

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar

/**
 * Base of the app's screens: sets the layout from [setContentLayout], then calls [initData].
 */
abstract class BaseActivity : AppCompatActivity() {

    // Main-thread handler for delayed work; its callbacks are dropped when the screen is destroyed.
    val mHandler: Handler = Handler(Looper.getMainLooper())

    abstract fun setContentLayout(): Int

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setContentLayout())
        initData()
    }

    /**
     * Pads [view] (the title bar) below the status bar and picks dark or light status-bar text.
     */
    fun setStatusBar(view: View, darkFont: Boolean) {
        ImmersionBar.with(this).titleBar(view).statusBarDarkFont(darkFont).init()
    }

    override fun onDestroy() {
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
