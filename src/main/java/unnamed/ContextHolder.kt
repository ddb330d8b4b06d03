package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement as CoroutineContextBase

public interface ContextHolder<S> : CoroutineContextBase<S> {

    public fun copy(): ContextHolder<S>
    /**
     * Returns a plain CoroutineContext, so the result no longer exposes copy().
     */
    public fun withElement(element: CoroutineContext.Element): CoroutineContext

}
