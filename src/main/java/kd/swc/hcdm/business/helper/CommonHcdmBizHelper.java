/*
 * Turns a salary item's excess-control setting and its over-standard type into a localised warning
 * that names the person, the employee number and the item. The control setting is checked first:
 * an empty setting or "0" gives no tip at all. Otherwise only the above-maximum and below-minimum
 * codes of OverStandardTypeEnum produce text, and every other type gives null.
 */
package kd.swc.hcdm.business.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;

/**
 * 定调薪通用业务
 */
public final class CommonHcdmBizHelper {

    /**
     * 超标管控：不管控
     */
    private static final String NO_EXCESS_CONTROL = "0";

    private CommonHcdmBizHelper() {
    }

    /**
     * 超标提示：项目有超标管控，且金额高于标准上限或低于标准下限时给出
     *
     * @param excessControl    薪酬体系中项目的超标管控
     * @param overStandardType 超标类型
     * @param name             姓名
     * @param employeeNo       工号
     * @param itemName         定调薪项目
     * @return 提示，未超标或不管控时为 null
     */
    public static String getExcessControlTip(String excessControl, String overStandardType, String name,
        String employeeNo, String itemName) {
        // An empty setting is treated like "0", so an item with no control setting never produces
        // a warning, whatever its over-standard type.
        if (StringUtils.isEmpty(excessControl) || NO_EXCESS_CONTROL.equals(excessControl)) {
            return null;
        }
        if (OverStandardTypeEnum.ABOVE_MAX.getCode().equals(overStandardType)) {
            // The placeholders {0}, {1} and {2} are filled in argument order with the name, the
            // employee number and the item name.
            return ResManager.loadKDString("{0}（{1}）的定调薪项目“{2}”高于标准上限。", "CommonHcdmBizHelper_0",
                "swc-hcdm-business", name, employeeNo, itemName);
        }
        if (OverStandardTypeEnum.BELOW_MIN.getCode().equals(overStandardType)) {
            return ResManager.loadKDString("{0}（{1}）的定调薪项目“{2}”低于标准下限。", "CommonHcdmBizHelper_1",
                "swc-hcdm-business", name, employeeNo, itemName);
        }
        // Reached for any other type code, including a null code, once control is on.
        return null;
    }
}
