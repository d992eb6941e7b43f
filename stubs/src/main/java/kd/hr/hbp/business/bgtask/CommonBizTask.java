/*
 * Stand-in of the HR platform's background task: the dispatcher gives the task its id, then calls
 * execute with the task's parameters; the task reports its own progress.
 */
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class CommonBizTask {

    protected String taskId;

    private int progress;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** The dispatcher: the id of the job this task runs as. */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** The job's own progress (0 to 100), kept for the dispatcher. */
    public void feedbackProgress(int progress) {
        this.progress = progress;
    }
}
