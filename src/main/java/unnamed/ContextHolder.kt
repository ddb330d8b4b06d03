/*
 * Extends ThreadContextElement with operations to copy the element and to combine it with another
 * context element.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

public interface ContextHolder<S> : ThreadContextElement<S> {

    public fun copy(): ContextHolder<S>
    public fun withElement(element: CoroutineContext.Element): CoroutineContext

}
