package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Date and time as shown after "添加水印" in the watermark title. */
object TimeFormatter {
    fun format(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
}
