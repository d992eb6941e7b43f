/*
 * Collects error messages; the result counts as a success exactly when no message was added.
 */
package kd.swc.hcdm.business.validator.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 校验结果：无错误信息即为成功
 */
public class ValidateResult {

    private final List<String> errorList = new ArrayList<>();

    public boolean isSuccess() {
        return errorList.isEmpty();
    }

    /**
     * Returns the live list, so errors added through it also make isSuccess false.
     */
    public List<String> getErrorList() {
        return errorList;
    }

    public void addError(String error) {
        errorList.add(error);
    }
}
