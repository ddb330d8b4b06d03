/*
 * Tracks open activities in a shared stack owned by a lazily created singleton, with the most
 * recently pushed activity at the top. Callers add activities with pushActivity and drop them with
 * removeActivity. Each finish method first removes the activity from the stack and then calls
 * finish on it, so a finished activity is no longer tracked. exitApp finishes everything and then
 * ends the process.
 */
package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import java.util.Stack

class ActivityStackManager private constructor() {

    /**
     * Push order is kept: index 0 is the oldest activity and lastElement is the top.
     */
    val activityStack: Stack<Activity> = Stack()
    private fun removeAndFinish(activity: Activity?) {
        if (activity != null && activityStack.contains(activity)) {
            //如果存在直接干掉
            activityStack.remove(activity)
            activity.finish()
        }
    }


    /**
     * Reads the top activity of the most recent task reported by ActivityManager rather than this
     * stack, so it can match activities that were never pushed; null or empty input gives false.
     */
    fun isTopActivity(context: Context?, activityClassName: String?): Boolean {
        if (context == null || activityClassName == null || activityClassName.isEmpty()) {
            return false
        }

        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val taskList = manager.getRunningTasks(1)
        val topActivity = taskList?.firstOrNull()?.topActivity
        return topActivity?.className == activityClassName
    }



    /**
     * Scans from the bottom, so with several instances of a class the oldest is returned; only the
     * exact class matches, not subclasses.
     */
    fun getActivity(activityClass: Class<*>): android.app.Activity? {
        for (activity in activityStack) {
            if (activity.javaClass == activityClass) {
                return activity
            }
        }
        return null
    }

     fun exitApp() {
        try {
            finishAllActivities()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Running in finally means the process exits even if finishing an activity throws.
            System.exit(0) // 结束整个应用进程
        }
    }

    fun removeActivity(activity: Activity?) {
        if (activity != null && activityStack.contains(activity)) {
            activityStack.remove(activity)
        }
    }
    fun getTopActivity(): Activity? {
         return if (activityStack.isEmpty()) null else activityStack.lastElement()
    }
    fun finishAllExcept(activityClass: Class<*>) {
        // iterate over a copy, finishActivity removes from the stack
        for (activity in activityStack.toList()) {
            if (activity.javaClass != activityClass) {
                finishActivity(activity)
            }
        }
    }
      fun finishActivity(activity: Activity?) {
          if (activity != null && activityStack.contains(activity)) {
              activityStack.remove(activity)
              activity.finish()
          }
      }


	fun finishAllActivities() {
        // iterate over a copy, finishActivity removes from the stack
        for (activity in activityStack.toList()) {
                            if (activity != null) {
                finishActivity(activity)
            }
        }
        activityStack.clear()
    }

    fun finishAll() {
        finishUntil(null)
    }
      fun peekTopActivity(): Activity? {
         return if (activityStack.isEmpty()) null else activityStack.lastElement()
      }


    fun finishTopActivity() {
        val activity = getTopActivity()
        if (activity != null) {
            finishActivity(activity)
        }
    }

    fun pushActivity(activity: Activity) {
        activityStack.add(activity)
    }
    /**
     * Finishes from the top down and stops at the first activity of [clazz], which stays open and
     * tracked; with null every tracked activity is finished.
     */
    fun finishUntil(clazz: Class<*>?) {
        while (true) {
            // Each pass removes the current top, so the loop ends on an empty stack or at the
            // first match; for [A, B, C] with A it finishes C, then B, and returns leaving [A].
            val activity = getTopActivity() ?: break
            if (activity.javaClass == clazz) return
            removeAndFinish(activity)
        }
        // Reached only after the stack has emptied.
        activityStack.clear()
    }

    // finishes ad SDK activities lying on top of the stack
    fun finishAdActivities() {
        while (true) {
            // Stops at the first top activity whose class name lacks both prefixes, so matching
            // activities lower down stay open.
            val activity = getTopActivity() ?: break
            val className = activity.javaClass.name
            if (className.contains("com.kwad.sdk") || className.contains("com.qq.e")) {
                finishActivity(activity)
            } else {
                break
            }
        }
    }

     fun finishActivityOfClass(activityClass: Class<*>) {
        // find also scans from the bottom, so the oldest instance of the class is finished.
        val activity = activityStack.find { it.javaClass == activityClass }
         if (activity != null) {
            finishActivity(activity)
        }
     }


    companion object {
        private const val TAG = "ActivityUtil"


        @Volatile
        private var instance:ActivityStackManager?=null

        fun getInstance(): ActivityStackManager = instance ?: synchronized(this) {instance ?: ActivityStackManager(). also {instance = it }}

    }

}
