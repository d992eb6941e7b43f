package kd.swc.hcdm.common.enums;

/**
 * 业务事件类型：定调薪档案上的操作在开始前登记一个该类型的业务事件，操作结束后结束并发布它。
 * Types of the business events that operations on salary adjustment files raise. A salary record
 * keeps the type of the event that made it as its data source (datasource).
 */
public enum EventTypeEnum {

    /** 定调薪档案废弃 */
    ADJFILE_ABANDON("adjfile_abandon"),

    /** 定调薪档案失效 */
    ADJFILE_UNABLE("adjfile_unable"),

    /** 初始化导入 */
    INIT("init"),

    /** 定调薪记录修订 */
    SALARYADJRECORD_REVISION("salaryadjrecord_revision"),

    /** 定调薪记录修订-新增 */
    SALARYADJRECORD_REVISION_ADDNEW("salaryadjrecord_revision_addnew");

    private final String code;

    EventTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
