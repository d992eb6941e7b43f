package kd.swc.hcdm.common.enums;

/**
 * 定调薪档案的分栏：每个分栏的实体和档案页面上放它的容器。
 * The parts of a salary adjustment file: the entity whose data each part holds and the container
 * of the file view (hcdm_adjsalaryfileview) that shows it.
 */
public enum SalaryAdjFilePartEnum {

    /** 基本信息 (the file record itself) */
    baseInfo("hcdm_adjfileinfo", "baseinfoap"),

    /** 定调薪记录 (the salary records of the file) */
    salaryAdjRecord("hcdm_salaryadjrecord", "salaryadjrecordap");

    private final String entityId;
    private final String targetKey;

    SalaryAdjFilePartEnum(String entityId, String targetKey) {
        this.entityId = entityId;
        this.targetKey = targetKey;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * 放该分栏的容器标识
     */
    public String getTargetKey() {
        return targetKey;
    }

    /**
     * 按实体标识找分栏，找不到时返回 null。
     */
    public static SalaryAdjFilePartEnum getEnumByEntityId(String entityId) {
        for (SalaryAdjFilePartEnum part : values()) {
            if (part.entityId.equals(entityId)) {
                return part;
            }
        }
        return null;
    }
}
