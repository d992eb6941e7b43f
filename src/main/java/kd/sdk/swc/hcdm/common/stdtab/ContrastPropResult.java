/*
 * Pairs a contrast property's configuration with the property values a salary standard table
 * applies to.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import java.util.List;

/**
 * 薪酬标准表的对比属性：属性配置及标准表适用的属性值
 */
public class ContrastPropResult {

    private ContrastPropConfigEntity propConfigEntity;
    /**
     * Property value ids; may be null if never set.
     */
    private List<Long> propValueList;

    public ContrastPropConfigEntity getPropConfigEntity() {
        return propConfigEntity;
    }

    public void setPropConfigEntity(ContrastPropConfigEntity propConfigEntity) {
        this.propConfigEntity = propConfigEntity;
    }

    public List<Long> getPropValueList() {
        return propValueList;
    }

    public void setPropValueList(List<Long> propValueList) {
        this.propValueList = propValueList;
    }
}
