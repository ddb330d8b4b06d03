package unnamed

/**
 * dp to px for the Java views; the same conversion as [Float.dp2px].
 */
object DensityUtil {

    @JvmStatic
    fun dp2px(dp: Float): Int = dp.dp2px()

    @JvmStatic
    fun dp2px(dp: Int): Int = dp.toFloat().dp2px()
}
