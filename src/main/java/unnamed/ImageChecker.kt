/*
 * Validates an image file in stages: a non-blank path, then an existing non-empty regular file,
 * then a bounds-only decode checked against a pixel limit. checkImage returns the first failure
 * message or null, and isImageUsable reduces that to a boolean.
 */
package unnamed

import android.graphics.BitmapFactory
import java.io.File

object ImageChecker {

  // 图片大小检查默认最大尺寸(像素)
  const val DEFAULT_MAX_SIZE = 8000

  /**
   * 检查图片是否可用
   *
   * @param imagePath 图片文件路径
   * @param maxSize   最大尺寸限制(像素)，-1表示不限制
   * @return 如果可用返回null，否则返回错误信息
   */
  @JvmStatic
  @JvmOverloads
  fun checkImage(
      imagePath: String?,
      maxSize: Int = DEFAULT_MAX_SIZE
  ): String? {
    // 1. 检查文件路径是否为空
    if (imagePath.isNullOrBlank()) return "图片不存在"

    // 2. 检查文件是否存在或已损坏
    val imageFile = File(imagePath)
    // Directories and zero-length files fail here, before any decoding is tried.
    if (!imageFile.exists() || !imageFile.isFile || imageFile.length() <= 0) {
      return "图片不存在或已损坏"
    }

    // 3. 检查图片尺寸
    try {
      val options = BitmapFactory.Options()
      options.inJustDecodeBounds = true // 只读取图片尺寸，不加载到内存
      BitmapFactory.decodeFile(imagePath, options)

      // Non-positive bounds mean the file could not be parsed as an image.
      if (options.outWidth <= 0 || options.outHeight <= 0) return "该图片显示错误，请选择其他图片"

      // A zero or negative maxSize turns the limit off; with 8000, a 9000x100 image fails.
      if (maxSize > 0 && (options.outWidth > maxSize || options.outHeight > maxSize)) {
        return "该图片过大，请选择其他图片"
      }
    } catch (e: Exception) {
      e.printStackTrace()
      return "该图片显示错误，请选择其他图片"
    }
    return null
  }

  /**
   * 检查图片是否可用
   *
   * @param imagePath 图片文件路径
   * @param maxSize   最大尺寸限制(像素)，-1表示不限制
   * @return 如果可用返回true，否则返回false
   */
  @JvmStatic
  @JvmOverloads
  fun isImageUsable(
      imagePath: String?,
      maxSize: Int = DEFAULT_MAX_SIZE
  ): Boolean {
    return checkImage(imagePath, maxSize) == null
  }
}
