/*
 * Stand-in of the platform's workflow service: the approval records of a bill are records of
 * wf_approvalrecord in the store ("businesskey" the bill's id, "step" the approval step); a
 * bill's records are grouped by step.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public final class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        Set<String> steps = new LinkedHashSet<>();
        Store.query("wf_approvalrecord", new QFilter("businesskey", "=", businessKey))
            .forEach(record -> steps.add(record.getString("step")));
        List<IApprovalRecordGroup> groups = new ArrayList<>();
        steps.forEach(step -> groups.add(new IApprovalRecordGroup() { }));
        return groups;
    }
}
