/*
 * Stand-in of the platform's thread pools: the task runs on a thread of its own, which the caller
 * waits for, so a run stays in one order.
 */
package kd.bos.threads;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String poolName, Runnable task) {
        Thread thread = new Thread(task, poolName);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A pool of the given size; here its tasks run one at a time (see ThreadPool). */
    public static ThreadPool newFixedThreadPool(String poolName, int size) {
        return new ThreadPool(poolName);
    }
}
