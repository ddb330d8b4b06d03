package unnamed

import android.view.View

interface ViewProvider<T> {
  /**
   * The out projection accepts a source of any subtype of T.
   */
  fun createView(source: ViewSource<out T>): View
}
