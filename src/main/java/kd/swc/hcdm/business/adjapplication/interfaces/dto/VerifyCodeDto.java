package kd.swc.hcdm.business.adjapplication.interfaces.dto;

/**
 * 验证码（图形验证码或短信验证码）
 */
public class VerifyCodeDto {

    /**
     * The code itself: the characters drawn on the picture, or the digits sent by SMS.
     */
    private String code;

    /**
     * URL of the picture in the file service; null for an SMS code.
     */
    private String url;

    /**
     * Time in ms from which the code is valid, that is when it was made or sent.
     */
    private long codeValidTime;

    public VerifyCodeDto(String code, String url, long codeValidTime) {
        this.code = code;
        this.url = url;
        this.codeValidTime = codeValidTime;
    }

    public String getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    public long getCodeValidTime() {
        return codeValidTime;
    }
}
