/*
 * Runs a Supplier on a shared pool of four threads and hands its result to the consumers
 * registered with then. The value, the resolved flag and the consumer list are read and written
 * only in tasks posted to the main looper, so they need no locking. A consumer added before
 * resolution is queued; one added afterwards runs with the stored value. Static helpers expose the
 * pool, main-thread posting and idle-time posting.
 */
package moe.app;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A value produced off the main thread and handed to its consumers on the main thread.
 */
public class Promise<T> {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);

    /**
     * A free slot for callers; nothing in this class reads it.
     */
    public Object context;
    private final ArrayList<Consumer<T>> consumers = new ArrayList<>();
    /**
     * Read and written only on the main thread, from posted tasks.
     */
    private boolean resolved;
    private T value;

    /**
     * Without a supplier, the promise waits for an explicit resolve call.
     */
    public Promise() {
    }

    public Promise(final Supplier<T> supplier) {
        async(new Runnable() {
            @Override
            public void run() {
                // The supplier runs on a pool thread; if it throws, resolve is never called and
                // the consumers never run.
                resolve(supplier.get());
            }
        });
    }

    public static <T> Promise<T> supply(Supplier<T> supplier) {
        return new Promise<>(supplier);
    }

    public static void async(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postIdle(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The idle handler is added from inside a main-thread task, so it joins the main
                // queue and runs once that queue has no pending messages.
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        runnable.run();
                        // Returning false removes the idle handler after one run.
                        return false;
                    }
                });
            }
        });
    }

    public static Handler getHandler() {
        return handler;
    }

    public void then(final Consumer<T> consumer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Even for a promise that is already resolved, the consumer runs later in a posted
                // task, never inside then.
                if (resolved) {
                    consumer.accept(value);
                } else {
                    consumers.add(consumer);
                }
            }
        });
    }

    /**
     * Because it is posted, this runs after any then calls posted earlier, so their queued
     * consumers run here in order. A later resolve replaces the value that later then calls
     * receive.
     */
    public void resolve(final T value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Promise.this.value = value;
                resolved = true;
                for (Consumer<T> consumer : consumers) {
                    consumer.accept(value);
                }
                consumers.clear();
            }
        });
    }
}
