/*
 * Base fragment for image tools: the subclass supplies a layout id, which is inflated as the view,
 * and once the view exists initView runs before initData.
 */
package com.fentaria.backup.xuyu.feature.imagetools.kit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

abstract class ImageToolsBaseFragment : Fragment() {

    abstract fun getLayoutId(): Int
    abstract fun initView(savedInstanceState: Bundle?)
    abstract fun initData()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(savedInstanceState)
        initData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
