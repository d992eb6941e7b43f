package kd.swc.hcdm.business.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 定调薪公共业务帮助类
 */
public final class CommonHcdmBizHelper {

    private CommonHcdmBizHelper() {
    }

    /**
     * 超标提示：项目设置了超标管控（薪酬体系中的 excesscontrol），且金额高于标准上限或低于标准下限时，提示人员和项目。
     *
     * @param excessControl    超标管控
     * @param overStandardType 超标类型（OverStandardTypeEnum 的编码）
     * @param personName       姓名
     * @param empNumber        工号
     * @param itemName         定调薪项目
     * @return 提示，未超标或不管控时为空字符串
     */
    public static String getExcessControlTip(String excessControl, String overStandardType, String personName,
        String empNumber, String itemName) {
        if (SWCStringUtils.isEmpty(excessControl)) {
            return "";
        }
        if (OverStandardTypeEnum.ABOVE_MAX.getCode().equals(overStandardType)) {
            return ResManager.loadKDString("{0}（{1}）的定调薪项目“{2}”高于薪酬标准上限。", "CommonHcdmBizHelper_0",
                "swc-hcdm-business", personName, empNumber, itemName);
        }
        if (OverStandardTypeEnum.BELOW_MIN.getCode().equals(overStandardType)) {
            return ResManager.loadKDString("{0}（{1}）的定调薪项目“{2}”低于薪酬标准下限。", "CommonHcdmBizHelper_1",
                "swc-hcdm-business", personName, empNumber, itemName);
        }
        return "";
    }
}
