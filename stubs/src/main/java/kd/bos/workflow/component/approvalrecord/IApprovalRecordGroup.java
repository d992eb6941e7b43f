/*
 * Stand-in of the platform's group of approval records of a bill (one approval step).
 */
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordGroup {
}
