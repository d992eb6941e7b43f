/*
 * Stand-in of the salary platform's SQL helper: statements without parameters, run through the
 * platform's SQL access (kd.bos.db.DB).
 */
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class SWCDbUtil {

    private SWCDbUtil() {
    }

    public static boolean execute(DBRoute dbRoute, String sql) {
        return DB.execute(dbRoute, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
        return DB.queryDataSet(algoKey, dbRoute, sql, null);
    }

    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> params) {
        return DB.executeBatch(dbRoute, sql, params);
    }
}
