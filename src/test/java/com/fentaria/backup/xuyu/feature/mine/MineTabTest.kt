/*
 * Robolectric tests of tab 4 of MainActivity, the mine tab. They cover the header text and menu
 * rows in the logged-out and logged-in states, logout, two-step account cancellation, revoking
 * consent, and the version update row. logIn writes the user and is_login to MMKV before the
 * activity is built, and every test that uses it calls it first. confirm clicks the sure button of
 * the newest dialog. The 3-second delays behind cancellation and revoking are run by idling the
 * main looper for that time. Each test starts logged out with consent given, from
 * MineTestSupport.reset.
 */
package com.fentaria.backup.xuyu.feature.mine

import android.app.Dialog
import android.os.Looper
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.activity.MainActivity
import com.fentaria.backup.xuyu.activity.SplashActivity
import com.fentaria.backup.xuyu.feature.login.WxLoginActivity
import com.fentaria.backup.xuyu.feature.login.bean.UserBean
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.click
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.menuRow
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.menuTitles
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.next
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.openMineTab
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.toast
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.username
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.AccountDialog
import unnamed.WxAuthHelper
import unnamed.isAgree
import unnamed.setMmkv
import unnamed.setUserBean
import java.time.Duration

/** Tab 4 of the main screen: header, rows and the menu jobs. */
@RunWith(RobolectricTestRunner::class)
class MineTabTest {

    @Before
    fun setUp() = MineTestSupport.reset()

    @After
    fun tearDown() = MineTestSupport.done()

    private fun logIn() {
        setUserBean(UserBean(token = "t1", nickname = "小明"))
        setMmkv("is_login", true)
    }

    /**
     * The dialog is returned so callers can check that it closed, or that a second dialog is a
     * different one.
     */
    private fun confirm(): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        click(dialog.findViewById(R.id.tv_sure))
        return dialog
    }

    @Test
    fun loggedOutHeaderAndRowsOpenTheirScreens() {
        val main = openMineTab()
        assertEquals("点击头像登录", username(main))
        // Logged out, the menu has these three rows and no logout row.
        assertEquals(listOf("版本更新", "撤销同意用户协议", "账号注销"), menuTitles(main))

        click(main.findViewById(R.id.iv_avatar))
        next(main, WxLoginActivity::class.java)
        click(main.findViewById(R.id.ll_privacy))
        val privacy = shadowOf(main).nextStartedActivity
        assertEquals("privacy_agreement", privacy.getStringExtra("url"))
        // Type 0 makes the privacy page fetch the address rather than use a stored one.
        assertEquals(0, privacy.getIntExtra("type", -1))
        click(main.findViewById(R.id.ll_about_us))
        assertEquals(AboutUsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        click(main.findViewById(R.id.ll_feedback))
        assertEquals(FeedbackActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun loggedInHeaderShowsNicknameAndLogoutRow() {
        logIn()
        val main = openMineTab()
        assertEquals("小明", username(main))
        assertEquals("退出登录", menuTitles(main).last())
    }

    @Test
    fun logoutConfirmClearsLoginAndHeader() {
        logIn()
        val main = openMineTab()
        click(menuRow(main, "退出登录"))
        // Confirming closes the dialog. The toast then repeats the row title ("log out").
        assertFalse(confirm().isShowing)
        assertEquals("退出登录", toast())
        assertFalse(WxAuthHelper.isLogin())
        assertEquals("点击头像登录", username(main))
        // The header returns to the "tap avatar to log in" prompt and the logout row is removed,
        // without rebuilding the screen.
        assertFalse("退出登录" in menuTitles(main))
    }

    @Test
    fun accountCancellationTwoConfirmsThenClearsAfter3s() {
        logIn()
        val main = openMineTab()
        click(menuRow(main, "账号注销"))
        val first = confirm()
        val second = ShadowDialog.getLatestDialog()
        // The first confirm opens a second, separate dialog instead of acting.
        assertTrue(second !== first && second.isShowing)
        click(second.findViewById(R.id.tv_sure))
        assertEquals("已注销，3s后将自动退出应用", toast())
        // After both confirms only the toast appears. The login is still held until the delay has
        // run.
        assertTrue(WxAuthHelper.isLogin())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(WxAuthHelper.isLogin())
        assertFalse(isAgree())
        // After the delay, login and consent are both cleared and the main screen closes.
        assertTrue(main.isFinishing)
        // The next start asks for consent again.
        MineTestSupport.start(SplashActivity::class.java)
        // The dialog expected is the consent prompt, not another AccountDialog.
        assertTrue(ShadowDialog.getLatestDialog().let { it !is AccountDialog && it.isShowing })
    }

    @Test
    fun accountCancellationStillClearsWhenTheScreenIsGoneWithin3s() {
        logIn()
        // The test builds its own controller so it can destroy the activity before the delay ends.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        click(controller.get().findViewById(R.id.tab_4))
        click(menuRow(controller.get(), "账号注销"))
        confirm()
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure))
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Clearing still happens after destruction, so the delayed job does not depend on the
        // activity staying alive.
        assertFalse(WxAuthHelper.isLogin())
        assertFalse(isAgree())
    }

    @Test
    fun revokeConsentClearsAfter3s() {
        val main = openMineTab()
        click(menuRow(main, "撤销同意用户协议"))
        confirm()
        assertEquals("已撤销协议，3s后将自动退出应用", toast())
        // Consent stays given until the 3 s have passed.
        assertTrue(isAgree())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(isAgree())
        assertTrue(main.isFinishing)
    }

    @Test
    fun versionUpdateToast() {
        val main = openMineTab()
        click(menuRow(main, "版本更新"))
        // The toast says the app is already the latest version.
        assertEquals("您已是最新版本", toast())
    }
}
