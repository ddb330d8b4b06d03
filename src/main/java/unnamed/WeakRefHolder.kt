/*
 * Wraps a WeakReference in a class with one read-only property.
 */
package unnamed

import java.lang.ref.WeakReference

class WeakRefHolder<T>(val weakRef: WeakReference<T>)
