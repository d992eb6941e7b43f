/*
 * Maps each feedback state of a confirmation person to the string code kept in its confirmstatus
 * field; callers compare these codes with equals.
 */
package kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums;

/**
 * 调薪确认反馈状态（调薪确认人的 confirmstatus）
 */
public enum AdjConfirmFeedbackStatus {

    /**
     * 未确认
     */
    NOT_CONFIRM("0"),
    /**
     * 已确认
     */
    CONFIRMED("1"),
    /**
     * 已拒绝
     */
    REFUSED("2");

    private final String code;

    AdjConfirmFeedbackStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
