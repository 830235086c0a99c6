/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import kd.bos.context.RequestContext;

/** A named pool; here every task runs at once in the calling thread and its Future is already done. */
public class ThreadPool {

    private final String name;

    public ThreadPool() {
        this("default");
    }

    public ThreadPool(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void execute(Runnable runnable) {
        runnable.run();
    }

    public void execute(Runnable runnable, RequestContext requestContext) {
        runnable.run();
    }

    public <T> Future<T> submit(Callable<T> task) {
        CompletableFuture<T> f = new CompletableFuture<>();
        try {
            f.complete(task.call());
        } catch (Throwable e) {
            f.completeExceptionally(e);
        }
        return f;
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext requestContext) {
        return submit(task);
    }

    public Future<?> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    public Future<?> submit(Runnable task, RequestContext requestContext) {
        return submit(task);
    }

    public void close() {
    }
}
