package unnamed

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object BackgroundExecutor {


    /**
     * Twice the core count, so 8 cores gives 16 threads. Being a var, it can be replaced.
     */
    var executor: ExecutorService =
        Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    /**
     * 提交一个异步任务
     *
     * @param task 待处理的任务 ()->T 为无参函数
     */
    fun <T> submit(task: () -> T): Future<T> {
        return executor.submit(FunctionCallable(task))
    }
}
