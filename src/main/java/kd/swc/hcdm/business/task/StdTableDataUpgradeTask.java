/*
 * Converts each salary standard's old rows (one per item, grade and rank) into one row per item,
 * with all that item's amounts as a JSON array. It can also fill an empty grade/rank order map on
 * the main table. The constructor gives the superclass two queries: one chooses which standards
 * still need converting, the other reads one standard's old rows. The three SQL hooks give the
 * backup, insert and delete statements. toNewRows turns one standard's old rows into parameter
 * arrays for the insert. upgradeMainTableField runs on its own and writes only FGRADERANKSEQMAP.
 */
package kd.swc.hcdm.business.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.orm.ORM;

/**
 * 标准表数据升级第2步：旧表 T_HCDM_SALARYSTDDATA（每个项目、薪等、薪档一行）升级为新表 T_HCDM_STDSUMDATA（每张标准表每个项目
 * 一行，FDATA 为该项目全部薪等薪档的标准金额及区间的 JSON），旧数据备份在 T_HCDM_SALARYSTDDATABAK。
 * 另可升级主表的薪等薪档序号映射字段。
 */
public class StdTableDataUpgradeTask extends AbstractStdTableUpgradeTask {

    /**
     * 未升级过的薪等薪档序号映射
     */
    private static final String EMPTY_SEQ_MAP = "{\"rank\":{},\"grade\":{}}";

    public StdTableDataUpgradeTask() {
        // Picks standards that still have old rows but no summary row yet, so a standard already
        // converted is not picked again on a later run.
        super("SELECT A.FID FROM T_HCDM_SALARYSTD A WHERE NOT EXISTS (SELECT FID FROM T_HCDM_STDSUMDATA B WHERE A.FID = B.FID) "
                + "AND EXISTS (SELECT FID FROM T_HCDM_SALARYSTDDATA C WHERE A.FID = C.FID)",
            "SELECT FID,FSALARYSTDITEMID,FSALARYGRADEID,FSALARYRANKID,FSALARYCOUNT,FMIN,FMIDDLE,FMAX "
                + "FROM T_HCDM_SALARYSTDDATA WHERE FID = ?");
    }

    /**
     * 主表字段升级：序号映射 FGRADERANKSEQMAP 为空的标准表，按其薪等、薪档的顺序写入 {"rank":{薪档 id:序号},"grade":{薪等 id:序号}}
     */
    public void upgradeMainTableField() {
        // Ids are gathered first, and the result set is closed before any UPDATE runs against the
        // same table.
        List<Long> stdIds = new ArrayList<>(16);
        try (DataSet dataSet = DB.queryDataSet("StdTableDataUpgradeTask_seqmap", DB_ROUTE,
            "SELECT FID FROM T_HCDM_SALARYSTD WHERE FGRADERANKSEQMAP IS NULL OR FGRADERANKSEQMAP = ?",
            new Object[] {EMPTY_SEQ_MAP})) {
            while (dataSet.hasNext()) {
                stdIds.add(dataSet.next().getLong("FID"));
            }
        }
        for (Long stdId : stdIds) {
            // LinkedHashMap keeps "rank" before "grade", the same key order as EMPTY_SEQ_MAP. For
            // example, ranks 101 and 102 at sequence 1 and 2, plus grade 201 at 1, give
            // {"rank":{"101":1,"102":2},"grade":{"201":1}}. A standard with no ranks and no grades
            // gets text equal to EMPTY_SEQ_MAP, so it matches the selection again on the next
            // call.
            Map<String, Map<String, Integer>> seqMap = new LinkedHashMap<>(2);
            seqMap.put("rank", querySeq("SELECT FENTRYID,FSEQ FROM T_HCDM_SALARYRANK WHERE FID = ? ORDER BY FSEQ", stdId));
            seqMap.put("grade", querySeq("SELECT FENTRYID,FSEQ FROM T_HCDM_SALARYGRADE WHERE FID = ? ORDER BY FSEQ", stdId));
            DB.execute(DB_ROUTE, "UPDATE T_HCDM_SALARYSTD SET FGRADERANKSEQMAP = ? WHERE FID = ?",
                new Object[] {JSON.toJSONString(seqMap), stdId});
        }
    }

    /**
     * Reads id-to-sequence pairs in ascending FSEQ order. Keys are the ids as strings, as JSON
     * object keys need. A repeated id keeps the later sequence.
     */
    private static Map<String, Integer> querySeq(String sql, Long stdId) {
        Map<String, Integer> seq = new LinkedHashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet("StdTableDataUpgradeTask_seq", DB_ROUTE, sql, new Object[] {stdId})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                seq.put(String.valueOf(row.getLong("FENTRYID")), row.getInteger("FSEQ"));
            }
        }
        return seq;
    }

    @Override
    protected String getBackupSql() {
        // The NOT EXISTS on FENTRYID makes the copy repeatable: running it twice for one FID adds
        // no duplicate backup rows.
        return "INSERT INTO T_HCDM_SALARYSTDDATABAK (FENTRYID,FID,FSEQ,FSALARYSTDITEMID,FSALARYRANKID,FSALARYGRADEID,"
            + "FSALARYCOUNT,FMIN,FMIDDLE,FMAX,FENTRYBOID) SELECT FENTRYID,FID,FSEQ,FSALARYSTDITEMID,FSALARYRANKID,"
            + "FSALARYGRADEID,FSALARYCOUNT,FMIN,FMIDDLE,FMAX,FENTRYBOID FROM T_HCDM_SALARYSTDDATA B WHERE B.FID = ? "
            + "AND NOT EXISTS (SELECT FENTRYID FROM T_HCDM_SALARYSTDDATABAK A WHERE A.FENTRYID = B.FENTRYID)";
    }

    @Override
    protected String getInsertNewSql() {
        return "INSERT INTO T_HCDM_STDSUMDATA (FENTRYID,FID,FSALARYSTDITEMID,FDATA) VALUES (?,?,?,?)";
    }

    @Override
    protected String getDeleteOldSql() {
        return "DELETE FROM T_HCDM_SALARYSTDDATA WHERE FID = ?";
    }

    /**
     * 每个项目一行
     */
    @Override
    protected List<Object[]> toNewRows(Long stdId, List<Row> rows) {
        // Groups rows by item id in order of first appearance. For example, old rows for items 7,
        // 7 and 9 give two new rows: item 7 with a two-element array and item 9 with one. An empty
        // row list gives no new rows.
        Map<Long, List<Map<String, Object>>> itemDatas = new LinkedHashMap<>(4);
        for (Row row : rows) {
            Map<String, Object> data = new LinkedHashMap<>(8);
            data.put("gradeId", row.getLong("FSALARYGRADEID"));
            data.put("rankId", row.getLong("FSALARYRANKID"));
            data.put("salaryCount", row.getBigDecimal("FSALARYCOUNT"));
            data.put("min", row.getBigDecimal("FMIN"));
            data.put("middle", row.getBigDecimal("FMIDDLE"));
            data.put("max", row.getBigDecimal("FMAX"));
            itemDatas.computeIfAbsent(row.getLong("FSALARYSTDITEMID"), key -> new ArrayList<>(16)).add(data);
        }
        List<Object[]> newRows = new ArrayList<>(itemDatas.size());
        itemDatas.forEach((itemId, datas) -> newRows.add(
            new Object[] {ORM.create().genLongId("hcdm_stdsumdata"), stdId, itemId, JSON.toJSONString(datas)}));
        return newRows;
    }
}
