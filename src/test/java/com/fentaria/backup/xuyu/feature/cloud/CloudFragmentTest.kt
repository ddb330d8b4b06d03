/*
 * Checks the home tab's device card and shortcut cards on a fixed 360x640 dp xxhdpi screen.
 * Storage and memory figures are fed in through ShadowStatFs and the ActivityManager shadow, and
 * screen figures come from the default display. Each shortcut is clicked with started, which
 * captures the intent it launches. The cloud shortcuts are checked on both sides of the login
 * flag, while the record card switches fragments inside the main activity.
 */
package com.fentaria.backup.xuyu.feature.cloud

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.app
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.openHome
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.started
import com.fentaria.backup.xuyu.feature.backup.home.BackupRecordFragment
import com.fentaria.backup.xuyu.feature.backup.offline.LocalBackupActivity
import com.fentaria.backup.xuyu.feature.backup.upload.BackupCourseActivity
import com.fentaria.backup.xuyu.feature.backup.vault.CloudRecordsHubActivity
import com.fentaria.backup.xuyu.feature.login.WxLoginActivity
import com.fentaria.backup.xuyu.feature.login.bean.UserBean
import com.fentaria.backup.xuyu.feature.mine.WebAgreeActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowStatFs
import unnamed.IS_LOGIN
import unnamed.setMmkv
import unnamed.setUserBean

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class CloudFragmentTest {

    /** The device card is read from the device; each shortcut opens what its code says. */
    @Test
    fun deviceCardAndShortcuts() {
        // 50 GiB free on /data; a quarter of the RAM free -> 75.0 % used
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 20_000_000, 13_107_200, 13_107_200)
        // With the shadow's 4096-byte blocks, 13,107,200 available blocks make 50 GiB. The total
        // RAM is read in kB from the first line of /proc/meminfo, and availMem is set to a quarter
        // of it in bytes, which gives 75.0% used.
        val totalKb = File("/proc/meminfo").readLines()[0].split(Regex("\\s+"))[1].toLong()
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = totalKb * 1024 / 4 })
        val (main, home) = openHome()
        val v = home.requireView()
        fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
        assertEquals(Build.MODEL, text(R.id.tv_model))
        assertEquals("Android ${Build.VERSION.RELEASE}", text(R.id.tv_system_version))
        assertEquals("50.0G", text(R.id.tv_av_Memory))
        assertEquals("75.0%", text(R.id.tv_used_Memory))
        // The xxhdpi qualifier means 480 dpi, so 360x640 dp become 1080x1920 px, and the card
        // shows the height first.
        assertEquals("1920*1080", text(R.id.tv_wh))
        // The diagonal is sqrt(1080² + 1920²) ≈ 2203 px. Divided by 480, that is 4.59, which
        // rounds to 4.6.
        assertEquals("4.6IN", text(R.id.tv_size)) // 1080 x 1920 px at 480 dpi

        fun open(id: Int) = started { v.findViewById<View>(id).performClick() }
        // Each backup card opens LocalBackupActivity with its index in this list, 0 to 3, as the
        // initial tab.
        listOf(R.id.iv_tpbf, R.id.iv_spbf, R.id.iv_ypbf, R.id.iv_wjbf).forEachIndexed { tab, id ->
            val i = open(id)
            assertEquals(LocalBackupActivity::class.java.name, i.component!!.className)
            assertEquals(tab, i.getIntExtra(LocalBackupActivity.EXTRA_INITIAL_TAB, -1))
        }
        // The two tutorial cards pass course kinds 0 and 1 in the same way.
        listOf(R.id.iv_wxbfjc, R.id.iv_qqbfjc).forEachIndexed { kind, id ->
            val i = open(id)
            assertEquals(BackupCourseActivity::class.java.name, i.component!!.className)
            assertEquals(kind, i.getIntExtra(BackupCourseActivity.EXTRA_COURSE_KIND, -1))
        }
        // The footer text opens WebAgreeActivity with a fixed url and type 2.
        val beian = open(R.id.tv_beian)
        assertEquals(WebAgreeActivity::class.java.name, beian.component!!.className)
        assertEquals("https://beian.miit.gov.cn/#/Integrated/recordQuery", beian.getStringExtra("url"))
        assertEquals(2, beian.getIntExtra("type", -1))
        // cloud shortcuts pass the login gate: logged out -> login screen, logged in -> the feature
        setMmkv(IS_LOGIN, false)
        // With the login flag off, the cloud card is sent to the login screen instead of its
        // feature.
        assertEquals(WxLoginActivity::class.java.name, open(R.id.iv_wdykj).component!!.className)
        setUserBean(UserBean("t", "n"))
        setMmkv(IS_LOGIN, true)
        assertEquals(CloudRecordsHubActivity::class.java.name, open(R.id.iv_ybbfjl).component!!.className)

        // The record card starts no activity. After the looper runs, the only visible fragment in
        // the main activity must be the record page.
        v.findViewById<View>(R.id.iv_bdbfjl).performClick()
        shadowOf(main.mainLooper).idle()
        assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is BackupRecordFragment)
    }

    /** With a navigation bar taking 120 px, the card still shows the whole screen's size. */
    @Test
    fun deviceCardShowsTheRealScreenSize() {
        // A real height of 2040 px against the 1920 px from the qualifiers means the card must use
        // the real size. The diagonal is then sqrt(1080² + 2040²) ≈ 2308 px, and 2308 / 480 ≈
        // 4.81, shown as 4.8.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(2040)
        val v = openHome().second.requireView()
        assertEquals("2040*1080", v.findViewById<TextView>(R.id.tv_wh).text.toString())
        assertEquals("4.8IN", v.findViewById<TextView>(R.id.tv_size).text.toString())
    }
}
