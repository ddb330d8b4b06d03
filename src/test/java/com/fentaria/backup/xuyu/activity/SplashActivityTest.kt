/*
 * Exercises the launch path that starts at SplashActivity: the consent dialog on a first run, the
 * agreement addresses fetched from ApiServerStub, the delayed hand-off to MainActivity, and screen
 * tracking in ActivityStackManager. setUp clears consent, so each test starts as a first run
 * unless it calls setAgree(true) itself. Delays are measured by advancing the main looper clock
 * with idleFor, not by sleeping. Network results arrive on other threads, so waitFor polls for
 * them.
 */
package com.fentaria.backup.xuyu.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import apistub.ApiServerStub
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.app.MyApplication
import com.fentaria.backup.xuyu.feature.mine.WebAgreeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.ActivityStackManager
import unnamed.getMmkvString
import unnamed.isAgree
import unnamed.setAgree
import java.time.Duration

/** App start, splash and privacy consent, from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() {
        ApiServerStub.start()
        setAgree(false)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 500 times, idling the main looper and then sleeping 10 ms each round. Work on
     * other threads, such as the agreement fetch, therefore gets roughly five seconds before the
     * test fails.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met in time")
    }

    @Test
    fun applicationStartsAndTracksScreens() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        // Consent is stored before the splash is built, so its launch runs as a later run.
        setAgree(true)
        // In the app's own process every resumed screen is tracked until it is destroyed.
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertSame(controller.get(), ActivityStackManager.getInstance().getTopActivity())
        // The full lifecycle down to destroy runs first, because a screen stays tracked until it
        // is destroyed.
        controller.pause().stop().destroy()
        assertFalse(ActivityStackManager.getInstance().activityStack.contains(controller.get()))
        // Finishing down to a screen keeps that screen open.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = Robolectric.buildActivity(WebAgreeActivity::class.java).setup().get()
        // Finishes every tracked screen above MainActivity, which here is only web, and leaves
        // MainActivity on top.
        ActivityStackManager.getInstance().finishUntil(MainActivity::class.java)
        assertTrue(web.isFinishing)
        assertFalse(main.isFinishing)
        assertSame(main, ActivityStackManager.getInstance().getTopActivity())
    }

    @Test
    fun agreeStoresConsentAndOpensMainAfterTheSplash() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The agreement addresses come from the server whether or not consent was given.
        waitFor { getMmkvString("privacy_agreement").endsWith("agreement/privacy.html") }
        assertTrue(getMmkvString("user_agreement").endsWith("agreement/user.html"))

        // The policy link opens WebAgreeActivity with the storage key privacy_agreement as its url
        // extra and type 1, not with the address itself.
        dialog.findViewById<TextView>(R.id.tv_privacy_policy).performClick()
        val policy = shadowOf(splash).nextStartedActivity
        assertEquals(WebAgreeActivity::class.java.name, policy.component?.className)
        assertEquals("privacy_agreement", policy.getStringExtra("url"))
        assertEquals(1, policy.getIntExtra("type", -1))

        // Agreeing dismisses the dialog, stores consent and shows the iv_ani animation view before
        // the timed hand-off.
        dialog.findViewById<TextView>(R.id.tv_privacy_agree).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(isAgree())
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.iv_ani).visibility)
        // 2900 ms after agreeing nothing has started; another 200 ms (3100 in all) brings
        // MainActivity. The splash delay therefore lies between those two marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun disagreeClosesTheApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_privacy_disagree).performClick()
        assertTrue(splash.isFinishing)
        assertFalse(isAgree())
        // Five seconds of looper time is longer than the hand-off delay seen above, so nothing is
        // queued to start after a refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun laterRunsSkipTheDialog() {
        setAgree(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With consent already stored, no dialog is created at all, and three seconds of looper
        // time reach the hand-off.
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
