/*
 * Stand-in of the platform's thread pool: each task runs on a thread of its own, which the caller
 * waits for, so a run stays in one order. An exception that escapes a task is printed ("error:
 * <message>"), as the platform's pool logs it; the caller does not see it.
 */
package kd.bos.threads;

import host.Out;

public class ThreadPool {

    private final String name;

    ThreadPool(String name) {
        this.name = name;
    }

    public void execute(Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setUncaughtExceptionHandler((failed, error) -> Out.print("error: " + error.getMessage()));
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
