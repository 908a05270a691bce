/*
 * A lazily created singleton holding one single-thread executor, so the tasks submitted to it run
 * one at a time in the order they were submitted.
 */
package com.obnorex.merge.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
    public static TaskExecutor instance;
    public ExecutorService executor;

    /**
     * synchronized makes two first callers share one instance and one executor.
     */
    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
            instance.executor = Executors.newSingleThreadExecutor();
        }
        return instance;
    }

    public static void executeOn(ExecutorService executorService, AsyncStepTask task) {
        // The "" is the only parameter, and AsyncStepTask.doInBackground ignores it.
        task.executeOnExecutor(executorService, "");
    }
}
