package kd.swc.hcdm.common.enums;

/**
 * 定调薪档案页面上依次显示的分栏。
 * The parts the file view shows, in this order; AdjFileFormHelper.buildSalaryAdjFilePage builds
 * the page of each.
 */
public enum SalaryAdjFilePartViewEnum {

    /** 基本信息：档案卡片 (the file's card) */
    baseinfo(SalaryAdjFilePartEnum.baseInfo),

    /** 定调薪记录：记录列表 (the list of the file's salary records) */
    salaryadjrecord(SalaryAdjFilePartEnum.salaryAdjRecord);

    private final SalaryAdjFilePartEnum part;

    SalaryAdjFilePartViewEnum(SalaryAdjFilePartEnum part) {
        this.part = part;
    }

    public SalaryAdjFilePartEnum getPart() {
        return part;
    }

    /**
     * 放该分栏的容器标识
     */
    public String getTargetKey() {
        return part.getTargetKey();
    }
}
