package com.fentaria.backup.xuyu.feature.mine

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import apistub.ApiServerStub
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.activity.MainActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.setAgree
import unnamed.setMmkv
import java.util.concurrent.TimeUnit

/** Shared steps of the mine/login tests: the API stand-in, a logged-out start, clicks and waits. */
object MineTestSupport {
    // extClick throttles on RxJava's computation clock: a test clock lets one view be clicked again.
    private val clock = TestScheduler()

    fun reset() {
        ApiServerStub.start()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        setMmkv("is_login", false)
        setMmkv("userBean", "")
        setMmkv("access_token", "")
        listOf("user_agreement", "privacy_agreement", "sdk_list_agreement").forEach { setMmkv(it, "") }
        setAgree(true)
        ShadowToast.reset()
    }

    /** Gives RxJava its own clock back, for the tests that run after these. */
    fun done() = RxJavaPlugins.setComputationSchedulerHandler(null)

    fun click(view: View) {
        view.performClick()
        clock.advanceTimeBy(3, TimeUnit.SECONDS)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds (network answers come back on it). */
    fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met in time")
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** MainActivity switched to tab 4 by clicking it. */
    fun openMineTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main.findViewById(R.id.tab_4))
        return main
    }

    fun menuRow(main: Activity, title: String): View {
        val menu = main.findViewById<LinearLayout>(R.id.menuContainer)
        return (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTitle).text == title }
    }

    fun menuTitles(main: Activity): List<String> {
        val menu = main.findViewById<LinearLayout>(R.id.menuContainer)
        return (0 until menu.childCount).map { menu.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
    }

    fun username(main: Activity): String = main.findViewById<TextView>(R.id.tv_username).text.toString()

    /** The screen [from] started last, built and shown with the intent it was given. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == cls.name) { "started ${intent.component?.className}" }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()
}
