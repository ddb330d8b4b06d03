package com.fentaria.backup.xuyu.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.gyf.immersionbar.ImmersionBar

/**
 * Base of the tab pages: inflates [getLayoutId] and calls [loadData] once the view exists.
 */
abstract class BaseFragment : Fragment() {

    abstract fun getLayoutId(): Int

    abstract fun loadData()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    /**
     * Pads [view] (the title bar) below the status bar and picks dark or light status-bar text.
     */
    fun setStatusBar(view: View, darkFont: Boolean) {
        ImmersionBar.with(this).titleBar(view).statusBarDarkFont(darkFont).init()
    }
}
