package kd.swc.hcdm.business.adjapprbill.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * 九宫格中一个人员一个定调薪项目的落点依据：员工、项目和定调薪金额。两次取数的依据相同时，九宫格不变。
 * What places one employee's standard item on the nine-grid chart: the employee, the item and its
 * amount. Equal entities (amounts compared by value) put the person on the same spot.
 */
public class NineGridCompareEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long employeeId;
    private final long standardItemId;
    private final BigDecimal amount;

    public NineGridCompareEntity(long employeeId, long standardItemId, BigDecimal amount) {
        this.employeeId = employeeId;
        this.standardItemId = standardItemId;
        this.amount = amount == null ? null : amount.stripTrailingZeros();
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public long getStandardItemId() {
        return standardItemId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NineGridCompareEntity)) {
            return false;
        }
        NineGridCompareEntity that = (NineGridCompareEntity) other;
        return employeeId == that.employeeId && standardItemId == that.standardItemId && Objects.equals(amount, that.amount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(employeeId, standardItemId, amount);
    }
}
