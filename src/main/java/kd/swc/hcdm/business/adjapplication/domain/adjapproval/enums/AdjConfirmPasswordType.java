package kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums;

/**
 * 调薪确认人登录密码类型。The code is kept on the confirmer's account and is part of the key of
 * the failed-login counter ("LOGIN_PASSWORD_ERROR" + code + confirmer id).
 */
public enum AdjConfirmPasswordType {

    /**
     * 确认人自设密码：set at first login and changed by the password reset.
     */
    CUSTOM("1");

    private final String code;

    AdjConfirmPasswordType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The type with this code, or null.
     */
    public static AdjConfirmPasswordType getByCode(String code) {
        for (AdjConfirmPasswordType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
