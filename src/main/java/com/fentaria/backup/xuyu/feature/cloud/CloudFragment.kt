/*
 * Fills the home screen with device details (model, Android version, free storage, share of memory
 * in use, and screen diagonal and resolution), then attaches click handlers that open the backup
 * screens. The storage, memory and screen figures come from private helpers that loadData calls
 * once while it builds the view. Cloud backup and cloud records open only through
 * WxAuthHelper.checkLogin. The four local backup buttons share openBackupTab, which asks for the
 * external-storage permission before it passes its tab index on.
 */
package com.fentaria.backup.xuyu.feature.cloud

import android.app.ActivityManager
import android.content.Context
import android.graphics.Paint
import android.graphics.Point
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.activity.MainActivity
import com.fentaria.backup.xuyu.base.BaseFragment
import com.fentaria.backup.xuyu.feature.backup.offline.LocalBackupActivity
import com.fentaria.backup.xuyu.feature.backup.upload.BackupCourseActivity
import com.fentaria.backup.xuyu.feature.backup.upload.CloudBackupActivity
import com.fentaria.backup.xuyu.feature.backup.vault.CloudRecordsHubActivity
import com.fentaria.backup.xuyu.feature.mine.WebAgreeActivity
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.text.DecimalFormat
import unnamed.ActivityNavigator
import unnamed.AppUtils
import unnamed.WxAuthHelper

class CloudFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_cloud
    }
    /**
     * 首页 手机配置
     */
    private fun showDeviceInfo() {
        val dm = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(dm)
        // 获取屏幕的宽和高
        val realSize = Point()
        requireActivity().windowManager.defaultDisplay.getRealSize(realSize)
        // 屏幕实际尺寸
        val screenWidth = (realSize.x / dm.xdpi).toDouble()/* 宽的px值除以dpi得到 宽英寸值*/
        val screenHeight = (realSize.y / dm.ydpi).toDouble()/* 高的px值除以dpi得到 高英寸值*/
        // Pythagoras on the two sides in inches: sqrt(2.7² + 5.85²) ≈ 6.44, shown as "6.4IN"; the
        // "#.0" pattern prints a value below 1 without a leading zero, such as ".8".
        val diagonalLength = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight)
        requireView().findViewById<TextView>(R.id.tv_size).text =DecimalFormat("#.0").format(diagonalLength) + "IN"
        // Height comes first, so a 1080×2400 panel shows "2400*1080".
        requireView().findViewById<TextView>(R.id.tv_wh).text = realSize.y.toString() + "*" + realSize.x
    }
    private fun getAvailableStorage(): Long {
        val dataDirectory =Environment.getDataDirectory()
        val statFs = StatFs(dataDirectory.path)
        val availableBlockSize = statFs.blockSize.toLong()
        val availableBlockCount = statFs.availableBlocks.toLong()
        // Free bytes on the data partition are the free block count times the block size; for
        // example, 1,000,000 × 4096 = 4,096,000,000.
        return availableBlockCount * availableBlockSize
    }

    /**
     * The value is in bytes and is fetched again on each read.
     */
    private val availableMemory: Long
        /**
         * 这里获取到的是可用内存
         */
        private get() {
            val am = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            return mi.availMem
        }

    /**
     * The file is read again on each access, so loadData reads it twice.
     */
    private val totalMemory: Long
        /**
         * 这里获取到的是总内存大小
         */
        private get() {
            val path = "/proc/meminfo"
            val firstLine: String
            var totalRam: Long = 0
            try {
                val fileReader = FileReader(path)
                val br = BufferedReader(fileReader, 8192)
                firstLine = br.readLine()
                // The first line of /proc/meminfo reads like "MemTotal: 7812345 kB", so after
                // splitting on runs of whitespace, index 1 holds the size in kB.
                val split =firstLine.split("\\s+".toRegex()).toTypedArray()
                if (split.size > 1) {
                    // The kB value is multiplied by 1024 to get bytes, which match the unit of
                    // availMem.
                    totalRam = split[1].toLong() * 1024
                }
                br.close()
            } catch (e: IOException) {
            }
            // If opening or reading the file throws an IOException, the result stays 0.
            return totalRam
        }

    private fun openBackupTab(tab: Int) {
        // Request code 5 and the storage permissions go to AppUtils, and the block that opens
        // LocalBackupActivity with the chosen tab is handed over with them.
        AppUtils.checkPermisssion(requireActivity(),
            5,
            *AppUtils.getPermissionExternal()) {
            ActivityNavigator.internalStartActivity(requireActivity(),
                LocalBackupActivity::class.java,
                "extra_initial_tab" to tab)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun loadData() {
        setStatusBar(requireView().findViewById<RelativeLayout>(R.id.rl_top),true)
        //手机型号
        requireView().findViewById<TextView>(R.id.tv_model).text = Build.MODEL
        //安卓系统版本
        requireView().findViewById<TextView>(R.id.tv_system_version).text = "Android ${Build.VERSION.RELEASE}"
        // Bytes are divided by 2³⁰, so 32,212,254,720 bytes becomes 30.0, shown as "30.0G".
        var value =getAvailableStorage() * 1.0f / (1024 * 1024 * 1024)
        requireView().findViewById<TextView>(R.id.tv_av_Memory).text = DecimalFormat("#.0").format(value) + "G"
        // This gives the used share as a percentage; with 8 GB total and 3 GB available it is 5/8
        // × 100 = 62.5, shown as "62.5%".
        val d = DecimalFormat("#.0").format((totalMemory - availableMemory) * 100.0f / totalMemory)
        requireView().findViewById<TextView>(R.id.tv_used_Memory).text = "$d%"
        showDeviceInfo()

        AppUtils.extClick(requireView().findViewById<ImageView>(R.id.iv_wdykj)) {
            // CloudBackupActivity opens only from the block given to the login check.
            WxAuthHelper.checkLogin(requireActivity()) {
                ActivityNavigator.internalStartActivity(requireActivity(), CloudBackupActivity::class.java)
            }
        }
        // 本地备份中对应的子 Tab
        AppUtils.extClick(requireView().findViewById<TextView>(R.id.iv_tpbf)) { openBackupTab(0) }
        AppUtils.extClick(requireView().findViewById<TextView>(R.id.iv_spbf)) { openBackupTab(1) }
        AppUtils.extClick(requireView().findViewById<TextView>(R.id.iv_ypbf)) { openBackupTab(2) }
        AppUtils.extClick(requireView().findViewById<TextView>(R.id.iv_wjbf)) { openBackupTab(3) }
        //备份记录
        AppUtils.extClick(requireView().findViewById<ImageView>(R.id.iv_ybbfjl)) {
            WxAuthHelper.checkLogin(requireActivity()) {
                ActivityNavigator.internalStartActivity(requireActivity(), CloudRecordsHubActivity::class.java)
            }
        }
        AppUtils.extClick(requireView().findViewById<ImageView>(R.id.iv_bdbfjl)) {
            (requireActivity() as? MainActivity)?.selectTab(2)
        }
        //聊天记录

        AppUtils.extClick(requireView().findViewById<ImageView>(R.id.iv_wxbfjc)) {
            ActivityNavigator.internalStartActivity(
                requireActivity(),
                BackupCourseActivity::class.java,
                "extra_course_kind" to BackupCourseActivity.CourseKind.WEIXIN.ordinal
            )
        }
        AppUtils.extClick(requireView().findViewById<ImageView>(R.id.iv_qqbfjc)) {
            ActivityNavigator.internalStartActivity(
                requireActivity(),
                BackupCourseActivity::class.java,
                "extra_course_kind" to BackupCourseActivity.CourseKind.QQ.ordinal
            )
        }
        // Adds the underline and keeps the paint's other flags, such as anti-aliasing.
        requireView().findViewById<TextView>(R.id.tv_beian).paint.apply { flags = flags or Paint.UNDERLINE_TEXT_FLAG } //下划线
        AppUtils.extClick(requireView().findViewById<TextView>(R.id.tv_beian)) {
            // The page opens in the in-app web screen with a title and type 2.
            ActivityNavigator.internalStartActivity(requireActivity(),
                WebAgreeActivity::class.java,
                "url" to "https://beian.miit.gov.cn/#/Integrated/recordQuery",
                "title" to "备案",
                "type" to 2)
        }
    }
}
