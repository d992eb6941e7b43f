/*
 * Migrates standard table data from an old layout to a new one, one table at a time. Subclasses
 * supply the backup, insert and delete SQL and the row conversion. upgradeStdDatas reads every id
 * from the main query and calls upgradeDataWithBak for each. That call backs up the old rows,
 * reads the entry rows, converts them through toNewRows, inserts the result and deletes the old
 * rows. The setters can replace either query before a run.
 */
package kd.swc.hcdm.business.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 标准表数据升级：把旧表中每张薪酬标准表的数据先备份，再汇总写入新表，然后从旧表删除；每张标准表一个事务。
 * 主 SQL 查出待升级的标准表（FID），分录 SQL 按标准表（参数）查出要写入新表的数据；两者都可换为从备份表读取。
 */
abstract class AbstractStdTableUpgradeTask {

    protected static final DBRoute DB_ROUTE = new DBRoute("hcdm");

    private final Log logger = LogFactory.getLog(getClass());

    private String queryMainSql;

    private String queryEntrySql;

    AbstractStdTableUpgradeTask(String queryMainSql, String queryEntrySql) {
        this.queryMainSql = queryMainSql;
        this.queryEntrySql = queryEntrySql;
    }

    public void setQueryMainSql(String queryMainSql) {
        this.queryMainSql = queryMainSql;
    }

    public void setQueryEntrySql(String queryEntrySql) {
        this.queryEntrySql = queryEntrySql;
    }

    /**
     * 升级主 SQL 查出的全部标准表
     */
    public void upgradeStdDatas() {
        List<Long> stdIds = new ArrayList<>(16);
        // All ids are collected and the data set is closed before any upgrade starts, so no cursor
        // stays open while tables are rewritten.
        try (DataSet dataSet = DB.queryDataSet(getClass().getSimpleName() + "_main", DB_ROUTE, queryMainSql, null)) {
            while (dataSet.hasNext()) {
                stdIds.add(dataSet.next().getLong("FID"));
            }
        }
        logger.info("standard tables to upgrade: {}", stdIds);
        // Each call catches its own failure, so one failing table does not stop the rest.
        for (Long stdId : stdIds) {
            upgradeDataWithBak(stdId);
        }
    }

    /**
     * 升级一张标准表：旧数据备份（备份表中已有的不再备份），分录 SQL 查出的数据写入新表，旧数据删除。已升级过的标准表从备份表
     * 再升级时，新表中的数据会重复（维护页可清理重复数据）
     *
     * @param stdId 标准表
     */
    public void upgradeDataWithBak(Long stdId) {
        TXHandle txHandle = TX.required();
        try {
            // The backup runs before the delete below, so the old rows are copied before they are
            // removed.
            DB.execute(DB_ROUTE, getBackupSql(), new Object[] {stdId});
            List<Row> rows = new ArrayList<>(16);
            // All entry rows are read into memory first, because toNewRows works on one table's
            // whole set.
            try (DataSet dataSet = DB.queryDataSet(getClass().getSimpleName() + "_entry", DB_ROUTE, queryEntrySql,
                new Object[] {stdId})) {
                while (dataSet.hasNext()) {
                    rows.add(dataSet.next());
                }
            }
            List<Object[]> newRows = toNewRows(stdId, rows);
            // An empty conversion skips the insert, but the old rows are still deleted.
            if (!newRows.isEmpty()) {
                DB.executeBatch(DB_ROUTE, getInsertNewSql(), newRows);
            }
            DB.execute(DB_ROUTE, getDeleteOldSql(), new Object[] {stdId});
            logger.info("standard table {} upgraded: {} rows into " + newRows.size(), stdId, rows.size());
        } catch (RuntimeException e) {
            logger.error("upgrade of standard table " + stdId + " failed", e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * @return 把标准表（参数）的旧数据复制到备份表的 SQL
     */
    protected abstract String getBackupSql();

    /**
     * @return 新表的插入 SQL
     */
    protected abstract String getInsertNewSql();

    /**
     * @return 删除标准表（参数）旧数据的 SQL
     */
    protected abstract String getDeleteOldSql();

    /**
     * @param stdId 标准表
     * @param rows  分录 SQL 查出的数据
     * @return 新表的行（插入 SQL 的参数）
     */
    protected abstract List<Object[]> toNewRows(Long stdId, List<Row> rows);
}
