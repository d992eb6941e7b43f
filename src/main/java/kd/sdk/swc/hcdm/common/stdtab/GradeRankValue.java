/*
 * Immutable cell in a grade/rank range. A grade without ranks uses rank index 0.
 */
package kd.sdk.swc.hcdm.common.stdtab;

/**
 * 薪等薪档范围中的一格：薪等序号和薪档序号（薪等不分薪档时薪档序号为 0）
 */
public class GradeRankValue {

    private final int gradeIndex;

    /**
     * 0 when the grade has no ranks, per the class doc.
     */
    private final int rankIndex;

    public GradeRankValue(int gradeIndex, int rankIndex) {
        this.gradeIndex = gradeIndex;
        this.rankIndex = rankIndex;
    }

    public int getGradeIndex() {
        return gradeIndex;
    }

    public int getRankIndex() {
        return rankIndex;
    }
}
