/*
 * Turns key/value pairs into Intent extras by their runtime type and starts the target activity.
 * The top-level function does the work, and the Activity extension and both ActivityNavigator
 * overloads only forward to it. The JvmName keeps the array overload's JVM signature apart from
 * the vararg one, which would otherwise clash.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * Starts [cls] with the pairs put into the intent as typed extras (Int stays Int, String stays
 * String, ...), so the screen reads them back with getIntExtra/getStringExtra. Every launcher
 * name below comes here.
 */
fun internalStartActivity(context: Context, cls: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
    val intent = Intent(context, cls)
    for ((key, value) in params) {
        // Branch order matters: String comes before CharSequence, and Bundle and Parcelable come
        // before Serializable, so a value matching several branches gets the most specific
        // putExtra.
        when (value) {
            // A null value is stored as a null Serializable extra, so the key exists but reads
            // back as null.
            null -> intent.putExtra(key, null as Serializable?)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            is CharSequence -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is Char -> intent.putExtra(key, value)
            is Short -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Bundle -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is IntArray -> intent.putExtra(key, value)
            is LongArray -> intent.putExtra(key, value)
            is BooleanArray -> intent.putExtra(key, value)
            is Array<*> -> when {
                // isArrayOf checks the array's element class, so an Array<Any> holding only
                // strings still falls through to the Serializable branch.
                value.isArrayOf<String>() -> intent.putExtra(key, value as Array<String>)
                value.isArrayOf<Parcelable>() -> intent.putExtra(key, value as Array<Parcelable>)
                else -> intent.putExtra(key, value as Serializable)
            }
            is Serializable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
        }
    }
    context.startActivity(intent)
}

fun Activity.internalStartActivity(cls: Class<out Activity>, vararg params: Pair<String, Any?>) =
    internalStartActivity(this, cls, params)

object ActivityNavigator {

    fun internalStartActivity(context: Context, cls: Class<out Activity>, vararg params: Pair<String, Any?>) =
        unnamed.internalStartActivity(context, cls, params)

    @JvmName("internalStartActivityArray")
    fun internalStartActivity(context: Context, cls: Class<out Activity>, params: Array<out Pair<String, Any?>>) =
        unnamed.internalStartActivity(context, cls, params)
}
