/*
 * Plain mutable holder that pairs a file version and a salary structure item with that item's
 * matching settings. Every field is null until set, and no setter checks its value.
 */
package kd.swc.hcdm.common.entity.adjapprbill;

/**
 * 档案版本在某日期下的薪酬结构项目，及薪酬体系中该项目的匹配设置
 */
public class AddFileReturnData {

    private Long adjFileVId;
    /**
     * Read through getSalayStructureId and written through setSalayStructureId, spelled as the
     * field is.
     */
    private Long salayStructureId;
    private Long standardItemId;
    private String excessControl;
    private String isMatchGradeRank;
    private String matchStrategy;

    public Long getAdjFileVId() {
        return adjFileVId;
    }

    public void setAdjFileVId(Long adjFileVId) {
        this.adjFileVId = adjFileVId;
    }

    public Long getSalayStructureId() {
        return salayStructureId;
    }

    public void setSalayStructureId(Long salayStructureId) {
        this.salayStructureId = salayStructureId;
    }

    public Long getStandardItemId() {
        return standardItemId;
    }

    public void setStandardItemId(Long standardItemId) {
        this.standardItemId = standardItemId;
    }

    public String getExcessControl() {
        return excessControl;
    }

    public void setExcessControl(String excessControl) {
        this.excessControl = excessControl;
    }

    /**
     * The getter's casing differs from the setter's (getisMatchGradeRank versus
     * setIsMatchGradeRank), so callers must use this exact spelling.
     */
    public String getisMatchGradeRank() {
        return isMatchGradeRank;
    }

    public void setIsMatchGradeRank(String isMatchGradeRank) {
        this.isMatchGradeRank = isMatchGradeRank;
    }

    public String getMatchStrategy() {
        return matchStrategy;
    }

    public void setMatchStrategy(String matchStrategy) {
        this.matchStrategy = matchStrategy;
    }
}
