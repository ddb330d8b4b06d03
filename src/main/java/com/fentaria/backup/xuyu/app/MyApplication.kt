/*
 * Sets the app up in every process: MultiDex, a global application context and MMKV, plus a
 * separate WebView data directory for processes other than the main one. Only the process whose
 * name equals basePackage goes on to register lifecycle callbacks. These push each resumed
 * activity into ActivityStackManager and remove each destroyed one.
 */
package com.fentaria.backup.xuyu.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import androidx.multidex.MultiDex
import com.tencent.mmkv.MMKV
import kotlin.properties.Delegates
import unnamed.ActivityStackManager
import unnamed.AppUtils

class MyApplication : Application(), Application.ActivityLifecycleCallbacks {

    val basePackage = "com.fentaria.backup.xuyu"

    companion object {
        /**
         * Delegates.notNull throws IllegalStateException if CONTEXT is read before onCreate
         * assigns it.
         */
        var CONTEXT: Context by Delegates.notNull()
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(base)
    }

    override fun onCreate() {
        super.onCreate()
        CONTEXT = applicationContext
        MMKV.initialize(this)
        // From API 28, WebView can't share one data directory across processes, so each secondary
        // process gets a suffix named after itself. name!! throws if no process name is found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val name = AppUtils.getMainProcessName()
            if (this.packageName != name) {
                WebView.setDataDirectorySuffix(name!!)
            }
        }
        // Secondary processes stop here and never track activities.
        if (!TextUtils.equals(basePackage, AppUtils.getMainProcessName())) return
        registerActivityLifecycleCallbacks(this)
    }

    fun init() {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    /**
     * Pushing happens on every resume, not only on creation.
     */
    override fun onActivityResumed(activity: Activity) { ActivityStackManager.getInstance().pushActivity(activity) }
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) { ActivityStackManager.getInstance().removeActivity(activity) }
}
