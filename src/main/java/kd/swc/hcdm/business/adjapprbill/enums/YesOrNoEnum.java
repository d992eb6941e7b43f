/*
 * Gives the string codes "1" for yes and "0" for no.
 */
package kd.swc.hcdm.business.adjapprbill.enums;

/**
 * 是否
 */
public enum YesOrNoEnum {

    /**
     * 是
     */
    YES("1"),

    /**
     * 否
     */
    NO("0");

    private final String code;

    YesOrNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
