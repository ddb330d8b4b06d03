/*
 * Screen showing a fixed title and the app version; setContentLayout names the layout whose views
 * initData then looks up and fills.
 */
package com.fentaria.backup.xuyu.feature.mine

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import unnamed.AppUtils

class AboutUsActivity : BaseActivity() {
    override fun setContentLayout(): Int {
        return R.layout.activity_about_us
    }


    override fun initData() {
        val rlTop = findViewById<RelativeLayout>(R.id.rl_top)
        setStatusBar(rlTop, true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_title).text = "关于我们"
        // The version name gets a V prefix, so version name 1.2.0 shows as V1.2.0.
        findViewById<TextView>(R.id.tv_version).text = "V${AppUtils.getAppVersionName(this)}"

    }
}
