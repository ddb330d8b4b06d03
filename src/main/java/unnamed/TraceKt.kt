package unnamed

import android.os.Trace as Tracer

/**
 * Ending the section in finally keeps trace sections balanced even when block throws.
 */
public inline fun <T : Any> trace(sectionName: String, block: () -> T): T {
    Tracer.beginSection(sectionName)
    return try {
        block()
    } finally {
        Tracer.endSection()
    }
}
