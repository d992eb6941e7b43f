/*
 * Holds a static helper that picks a candidate's join date from an onboarding bill.
 */
package kd.swc.hcdm.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日期工具
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * 候选人的入职日期：已入职的取实际入职日期（entrydate），否则取入职办理单的拟入职日期（effectdate）
     *
     * @param onBrdBill 入职办理单
     * @return 入职日期
     */
    public static Date setTransDate(DynamicObject onBrdBill) {
        // If neither date is set, the result is null. The bill itself must not be null.
        Date entryDate = onBrdBill.getDate("entrydate");
        return entryDate != null ? entryDate : onBrdBill.getDate("effectdate");
    }
}
