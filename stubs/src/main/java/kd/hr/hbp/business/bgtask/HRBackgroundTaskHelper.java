/*
 * Stand-in of the HR platform's background tasks: tasks kept in memory with their progress,
 * status and custom data; showing one prints it, and so do its progress and status reports.
 */
package kd.hr.hbp.business.bgtask;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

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

    /** Prints "progress: <taskId> <progress>"; a task the helper did not create is kept from here on. */
    public synchronized void feedbackProgress(String taskId, int progress, String message, Map<String, Object> customData) {
        TaskResult result = tasks.computeIfAbsent(taskId, key -> new TaskResult());
        result.setProgress(progress);
        result.getCustomData().putAll(customData);
        Out.print("progress: " + taskId + " " + progress);
    }

    /** Prints "status: <taskId> <status> <custom data as JSON>". */
    public synchronized void feedbackStatus(String taskId, String status, String message, Map<String, Object> customData) {
        TaskResult result = tasks.computeIfAbsent(taskId, key -> new TaskResult());
        result.setStatus(status);
        result.getCustomData().putAll(customData);
        Out.print("status: " + taskId + " " + status + " " + JSON.toJSONString(new TreeMap<>(customData)));
    }

    public synchronized TaskResult getTaskResult(String taskId) {
        return tasks.get(taskId);
    }
}
