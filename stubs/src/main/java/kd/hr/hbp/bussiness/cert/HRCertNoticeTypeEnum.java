/*
 * Stand-in of the HR platform's kinds of licence notice: the licence could not be read (ENCODE) or
 * it forbids the operation (FORBIDDEN).
 */
package kd.hr.hbp.bussiness.cert;

public enum HRCertNoticeTypeEnum {
    ENCODE("encode"), FORBIDDEN("forbidden");

    private final String name;

    HRCertNoticeTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
