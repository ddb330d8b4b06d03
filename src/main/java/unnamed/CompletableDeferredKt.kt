package unnamed

import kotlin.Result

fun <T> CompletableDeferred(parent: Job? = null): CompletableDeferred<T> = CompletableDeferredImpl(parent)

fun <T> CompletableDeferred<T>.completeWith(result: Result<T>): Boolean {
    val exception = result.exceptionOrNull()
    // getOrThrow cannot throw here because exception is null.
    return if (exception == null) complete(result.getOrThrow()) else completeExceptionally(exception)
}

fun <T> CompletableDeferred(value: T): CompletableDeferred<T> =
    CompletableDeferredImpl<T>(null).apply { complete(value) }
