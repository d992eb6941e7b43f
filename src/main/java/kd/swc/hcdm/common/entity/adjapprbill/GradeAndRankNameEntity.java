/*
 * Carries four maps keyed by grade id or rank id, giving each one's name and position. The maps
 * are null until set. They are stored and returned as the same instances, so a change made through
 * a getter is seen by every holder of this entity.
 */
package kd.swc.hcdm.common.entity.adjapprbill;

import java.util.Map;

/**
 * 薪等、薪档的名称和顺序
 */
public class GradeAndRankNameEntity {

    private Map<Long, String> gradeNames;
    private Map<Long, String> rankNames;
    private Map<Long, Integer> gradeIndexes;
    private Map<Long, Integer> rankIndexes;

    public Map<Long, String> getGradeNames() {
        return gradeNames;
    }

    public void setGradeNames(Map<Long, String> gradeNames) {
        this.gradeNames = gradeNames;
    }

    public Map<Long, String> getRankNames() {
        return rankNames;
    }

    public void setRankNames(Map<Long, String> rankNames) {
        this.rankNames = rankNames;
    }

    public Map<Long, Integer> getGradeIndexes() {
        return gradeIndexes;
    }

    public void setGradeIndexes(Map<Long, Integer> gradeIndexes) {
        this.gradeIndexes = gradeIndexes;
    }

    public Map<Long, Integer> getRankIndexes() {
        return rankIndexes;
    }

    public void setRankIndexes(Map<Long, Integer> rankIndexes) {
        this.rankIndexes = rankIndexes;
    }
}
