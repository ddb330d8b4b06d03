package unnamed

import java.util.concurrent.CancellationException
import kotlin.DeprecationLevel
import kotlin.ReplaceWith

@Deprecated(level = DeprecationLevel.ERROR,
    message = "This API has been deprecated to integrate with Structured Concurrency.",
    replaceWith = ReplaceWith("testContext.runBlockingTest(testBody)",
        "kotlin.coroutines.test"))
/**
 * Exceptions other than CancellationException fail the test. An empty list of exceptions passes.
 */
public fun withTestContext(testContext: TestBuilder = TestBuilder(), testBody: TestBuilder.() -> Unit) {
  testContext.testBody()
  if (testContext.unhandledExceptions.all { it is CancellationException })
    return

  throw AssertionError("Coroutine encountered unhandled exceptions:\n" + testContext.unhandledExceptions)
}
