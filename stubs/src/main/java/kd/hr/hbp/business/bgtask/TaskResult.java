/*
 * Stand-in of the HR platform's state of a background task: its progress, status and custom data.
 */
package kd.hr.hbp.business.bgtask;

import java.util.HashMap;
import java.util.Map;

public class TaskResult {

    private final Map<String, Object> customData = new HashMap<>();
    private int progress;
    private String status = "";

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public int getProgress() {
        return progress;
    }

    void setProgress(int progress) {
        this.progress = progress;
    }

    public String getStatus() {
        return status;
    }

    void setStatus(String status) {
        this.status = status;
    }
}
