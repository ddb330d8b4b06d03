/*
 * Drives MainActivity under Robolectric to check the bottom-tab shell and the two-press exit.
 * setUp starts ApiServerStub and stores consent as given before each test, so the activity runs as
 * a consenting user. shown() narrows the fragment manager to the visible fragments in the
 * fl_container slot. After each tab click and main-looper idle, the tab test expects exactly one
 * such fragment. The back test expects the first press to post a toast and the second to finish
 * the activity.
 */
package com.fentaria.backup.xuyu.activity

import android.os.Looper
import android.widget.TextView
import apistub.ApiServerStub
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.backup.home.BackupRecordFragment
import com.fentaria.backup.xuyu.feature.cloud.CloudFragment
import com.fentaria.backup.xuyu.feature.imagetools.portal.ImageToolsFragment
import com.fentaria.backup.xuyu.feature.mine.MineFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import unnamed.setAgree
import java.time.Duration

/** The main shell: four tabs and the double back press. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        ApiServerStub.start()
        setAgree(true)
    }

    /**
     * Only visible fragments count here: earlier pages stay attached but hidden, which is why
     * single() succeeds while four fragments exist at the end.
     */
    private fun shown(main: MainActivity) =
        main.supportFragmentManager.fragments.filter { it.id == R.id.fl_container && it.isVisible }

    @Test
    fun tabsSwitchToTheirPages() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(shown(main).single() is CloudFragment)
        assertTrue(main.findViewById<android.view.View>(R.id.tab_1).isSelected)

        val pages = listOf(
            R.id.tab_2 to BackupRecordFragment::class.java,
            R.id.tab_3 to ImageToolsFragment::class.java,
            R.id.tab_4 to MineFragment::class.java,
            R.id.tab_1 to CloudFragment::class.java
        )
        // The list ends on tab_1, so the last step shows the page made at startup again instead of
        // creating a fifth one.
        for ((tab, page) in pages) {
            main.findViewById<android.view.View>(tab).performClick()
            // Runs whatever the click posted to the main looper, such as a fragment transaction,
            // before the page is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(page.isInstance(shown(main).single()))
            assertTrue(main.findViewById<android.view.View>(tab).isSelected)
        }
        // Each page is made once and shown again afterwards.
        assertEquals(4, main.supportFragmentManager.fragments.count { it.id == R.id.fl_container })
        // With tab_1 selected last, its label tv_1 has the accent colour, while tv_4 has the
        // unselected grey color_d6d6d6.
        val accent = main.getColor(R.color.colorAccent)
        assertEquals(accent, main.findViewById<TextView>(R.id.tv_1).currentTextColor)
        assertEquals(main.getColor(R.color.color_d6d6d6), main.findViewById<TextView>(R.id.tv_4).currentTextColor)
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onBackPressed()
        // Lets the toast posted by the first press be shown so its text can be read.
        ShadowLooper.idleMainLooper()
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // No looper time passes between the presses, so the second press falls inside the exit
        // window.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
