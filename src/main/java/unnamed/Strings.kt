package unnamed

/**
 * StringBuilder factories used by the Java files.
 */
object Strings {

    @JvmStatic
    fun builder(s: String): StringBuilder = StringBuilder(s)

    @JvmStatic
    fun newBuilder(s: String): StringBuilder = StringBuilder(s)
}
