/*
 * Host stand-in: Robolectric plays the phone here. It starts the API server stand-in, launches the
 * manifest's launcher activity the way a launcher does and walks a person's first run: the splash with
 * its privacy dialog, "agree", the splash delay, then MainActivity's four tabs and a double back press.
 * It prints what each screen shows. Run: mvn test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package apphost

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apistub.ApiServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        println("API stand-in at " + ApiServerStub.start())
        val app = RuntimeEnvironment.getApplication()
        // The phone's storage and free memory are this machine's.
        val disk = File("/")
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (disk.totalSpace / 4096).toInt(), (disk.usableSpace / 4096).toInt(), (disk.usableSpace / 4096).toInt())
        val availKb = File("/proc/meminfo").readLines().first { it.startsWith("MemAvailable:") }.filter(Char::isDigit).toLong()
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = availKb * 1024 })
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Takes only the first activity that matches MAIN/LAUNCHER and starts it directly, where a
        // phone's launcher would list every match for the person to pick from.
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        launch.setClassName(info.packageName, info.name)
        val splash = start(launch)
        show(splash)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            show(dialog)
            click(dialog.window!!.decorView, "同意")
        }
        // Advances Robolectric's simulated clock by four seconds and runs the main-looper tasks
        // that fall due by then, so the splash delay passes at once rather than in real time as on
        // a phone.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        val main = start(shadowOf(splash).nextStartedActivity)
        show(main)
        for (tab in 1..4) {
            main.findViewById<View>(main.resources.getIdentifier("tab_$tab", "id", app.packageName)).performClick()
            ShadowLooper.idleMainLooper()
            println("-- tab $tab --")
            show(main)
        }
        main.onBackPressed()
        println("back once: finishing=" + main.isFinishing)
        main.onBackPressed()
        println("back twice: finishing=" + main.isFinishing)
        ApiServerStub.stop()
    }

    private fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get().also { ShadowLooper.idleMainLooper() }
    }

    private fun show(activity: Activity) {
        println("== " + activity.javaClass.simpleName + " ==")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    private fun show(dialog: Dialog) {
        println("== dialog ==")
        texts(dialog.window!!.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun click(root: View, label: String): Boolean = when {
        root is TextView && root.text.toString() == label -> root.performClick()
        root is ViewGroup -> (0 until root.childCount).any { click(root.getChildAt(it), label) }
        else -> false
    }
}
