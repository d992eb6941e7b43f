/*
 * Stand-in of the HR platform's background tasks: tasks kept in memory with their progress,
 * status and custom data; showing one prints it, and so does each progress and status reported
 * (also of a task the dispatcher started, which the helper did not create).
 */
package kd.hr.hbp.business.bgtask;

import java.util.HashMap;
import java.util.Map;

import host.Out;

public final class HRBackgroundTaskHelper {

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    private final Map<String, TaskResult> tasks = new HashMap<>();
    private int lastId;

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public synchronized String createBaskgroundTask(String type, String name, boolean showProgress, String rootPageId,
        String pageId, Map<String, Object> customData) {
        String taskId = type + "-" + (++lastId);
        TaskResult result = new TaskResult();
        result.getCustomData().putAll(customData);
        tasks.put(taskId, result);
        return taskId;
    }

    public void showBaskgroundTask(String taskId) {
        Out.print("background task: " + taskId);
    }

    public synchronized void feedbackProgress(String taskId, int progress, String message, Map<String, Object> customData) {
        TaskResult result = tasks.computeIfAbsent(taskId, key -> new TaskResult());
        result.setProgress(progress);
        result.getCustomData().putAll(customData);
        Out.print("progress " + taskId + ": " + progress);
    }

    public synchronized void feedbackStatus(String taskId, String status, String message, Map<String, Object> customData) {
        TaskResult result = tasks.computeIfAbsent(taskId, key -> new TaskResult());
        result.setStatus(status);
        result.getCustomData().putAll(customData);
        if (!status.isEmpty()) {
            Out.print("status " + taskId + ": " + status);
        }
    }

    public synchronized TaskResult getTaskResult(String taskId) {
        return tasks.get(taskId);
    }
}
