/*
 * Declares a closeable, flushable sink taking byteCount bytes from an okio Buffer; write, flush
 * and close may throw IOException.
 */
package unnamed

import java.io.Closeable
import java.io.Flushable
import java.io.IOException
import okio.Buffer
import okio.Timeout

public interface ByteSink : Closeable, Flushable {
    @Throws(IOException::class)

    public fun write(source: Buffer, byteCount: Long)

    @Throws(IOException::class)
    override fun flush()

    @Throws(IOException::class)
    override fun close()

    public fun timeout(): Timeout
}
