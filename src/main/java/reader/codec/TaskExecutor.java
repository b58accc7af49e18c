/*
 * Abstract holder of two static helpers that hand work to the main looper. execute finishes the
 * task before returning when called on the main thread, while post always defers it until the
 * looper next reaches it in its queue.
 */
package reader.codec;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the Android main thread.
 */
public abstract class TaskExecutor {
    /**
     * Runs the task at once when called on the main thread, otherwise posts it to the main looper.
     */
    public static void execute(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            post(task);
        }
    }

    /**
     * Always posts the task to the main looper, even from the main thread.
     */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
