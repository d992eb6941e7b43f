/*
 * One grade of a salary standard, with its id, owning standard, name and position index.
 */
package kd.sdk.swc.hcdm.common.stdtab;

/**
 * 薪酬标准的薪等
 */
public class SalaryGradeEntity {

    private Long id;
    private Long salaryStdId;
    private String gradeName;
    /**
     * Primitive int, 0 until set.
     */
    private int gradeIndex;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSalaryStdId() {
        return salaryStdId;
    }

    public void setSalaryStdId(Long salaryStdId) {
        this.salaryStdId = salaryStdId;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public int getGradeIndex() {
        return gradeIndex;
    }

    public void setGradeIndex(int gradeIndex) {
        this.gradeIndex = gradeIndex;
    }
}
