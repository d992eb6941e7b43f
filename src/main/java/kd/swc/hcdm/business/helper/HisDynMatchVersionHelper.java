/*
 * Finds the historical version of a business object that is in force on a date. matchVidDynByDate
 * loads every version row of the boid and returns the first one whose bsed–bsled window holds the
 * date, using isValidOn. A null date, a zero boid or no match gives null, and a zero boid is
 * rejected before any query runs.
 */
package kd.swc.hcdm.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 历史版本：一个业务对象（boid）的各版本是 boid 指向它、id 不同于 boid 的记录，各有生效日期 bsed 和失效日期 bsled
 */
public final class HisDynMatchVersionHelper {

    private HisDynMatchVersionHelper() {
    }

    /**
     * @param date   日期
     * @param boid   业务对象
     * @param entity 实体
     * @return 该日期下有效的版本，没有时为 null
     */
    public static DynamicObject matchVidDynByDate(Date date, long boid, String entity) {
        if (date == null || boid == 0L) {
            return null;
        }
        DynamicObject[] versions = new SWCDataServiceHelper(entity).query("id,boid,bsed,bsled",
            new QFilter[] {new QFilter("boid", "=", boid), new QFilter("id", "!=", boid)});
        // No ordering is requested, so if windows overlap, the result is the first match in the
        // order the query returns rows.
        for (DynamicObject version : versions) {
            if (isValidOn(version, date)) {
                return version;
            }
        }
        return null;
    }

    /**
     * @return 版本在该日期有效（失效日期为空即长期有效）
     */
    public static boolean isValidOn(DynamicObject version, Date date) {
        Date bsed = version.getDate("bsed");
        Date bsled = version.getDate("bsled");
        // Both ends are inclusive: a date equal to bsed or to bsled counts as valid. A null bsed
        // means no start bound, and a null date is never valid.
        return date != null && (bsed == null || !bsed.after(date)) && (bsled == null || !bsled.before(date));
    }
}
