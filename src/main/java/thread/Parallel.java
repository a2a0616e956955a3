/*
 * Runs each pushed supplier on a pool of eight threads and keeps a non-null value that one of them
 * returns. Each task passes its value to the synchronized setResult, which skips null, so a later
 * non-null value replaces an earlier one. join shuts the pool down, so every push must come before
 * it. It then spins until a value is set or all tasks end.
 */
package thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * @Description 并发处理器，实现全并行多任务处理
 **/

public class Parallel {
    private Object result;
    private ExecutorService executor;

    private Parallel(){
        executor = Executors.newFixedThreadPool(8);
    }

    public static Parallel newParallel(){
        return new Parallel();
    }

    public <T> Parallel push(Supplier<T> supplier) {
        executor.execute(new Task<T>(supplier));
        return this;
    }

    public Object getResult() {
        return result;
    }

    public Object join() {
        // 阻塞直到拿到结果或任务全部结束
        this.executor.shutdown();
        while (result == null && !executor.isTerminated())
            continue;
        return result;
    }

    public class Task<T> implements Runnable {
        private Supplier<T> supplier;

        public Task(Supplier<T> supplier) {
            this.supplier = supplier;
        }

        @Override
        public void run() {
            setResult(supplier.get());
        }
    }

    private synchronized void setResult(Object result) {
        if (result != null) {
            this.result = result;
        }
    }
}
