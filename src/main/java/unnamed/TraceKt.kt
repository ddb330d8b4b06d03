/*
 * Runs a block inside an Android trace section, which is closed even when the block throws.
 */
package unnamed

import android.os.Trace

public inline fun <T : Any> trace(sectionName: String, block: () -> T): T {
    Trace.beginSection(sectionName)
    return try {
        block()
    } finally {
        Trace.endSection()
    }
}
