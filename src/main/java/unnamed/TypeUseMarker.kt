/*
 * Marks a type use; BINARY retention keeps it in class files but hides it from reflection.
 */
package unnamed

/**
 * 参数后标记代表作用在类型
 */
@Target(
    AnnotationTarget.TYPE
)
@Retention(
    AnnotationRetention.BINARY
)
annotation class TypeUseMarker
