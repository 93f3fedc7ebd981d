/*
 * One shared single-thread executor: tasks submitted through get run one at a time, in submission
 * order, on the same thread.
 */
package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The account library's background thread for its account operations. */
public final class BackgroundExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private BackgroundExecutor() {}

    public static ExecutorService get() {
        return EXECUTOR;
    }
}
