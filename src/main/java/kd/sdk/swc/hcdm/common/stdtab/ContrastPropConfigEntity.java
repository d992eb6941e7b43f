/*
 * Describes one contrast property, whose value is read from the file-version field named by
 * propKey.
 */
package kd.sdk.swc.hcdm.common.stdtab;

/**
 * 对比属性配置：人员的某个属性（取自档案版本的字段 propKey）
 */
public class ContrastPropConfigEntity {

    private Long id;
    private String number;
    private String name;
    /**
     * Field key on the file version from which the property value is taken.
     */
    private String propKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }
}
