/*
 * One rank of a salary standard, with its id, owning standard, name and position index.
 */
package kd.sdk.swc.hcdm.common.stdtab;

/**
 * 薪酬标准的薪档
 */
public class SalaryRankEntity {

    private Long id;
    private Long salaryStdId;
    private String rankName;
    /**
     * Primitive int, 0 until set.
     */
    private int rankIndex;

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

    public String getRankName() {
        return rankName;
    }

    public void setRankName(String rankName) {
        this.rankName = rankName;
    }

    public int getRankIndex() {
        return rankIndex;
    }

    public void setRankIndex(int rankIndex) {
        this.rankIndex = rankIndex;
    }
}
