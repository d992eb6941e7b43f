/*
 * Fills in the contrast-data SQL and conversion for the upgrade base class, turning all old rows
 * of a table into one JSON array stored in a single new row.
 */
package kd.swc.hcdm.business.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.Row;
import kd.bos.orm.ORM;

/**
 * 标准表数据升级第3步：对比数据旧表 T_HCDM_CONTRASTDATA（每个对比属性值一行）升级为新表 T_HCDM_CONTRASTSUMDATA（每张标准表
 * 一行，FDATA 为全部对比数据的 JSON），旧数据备份在 T_HCDM_CONTRASTDATABAK。
 */
public class StdTableContrastDataUpgradeTask extends AbstractStdTableUpgradeTask {

    /**
     * The main query picks tables that still have old contrast rows and no summary row yet, so a
     * table already converted is not picked again.
     */
    public StdTableContrastDataUpgradeTask() {
        super("SELECT A.FID FROM T_HCDM_SALARYSTD A WHERE NOT EXISTS (SELECT FID FROM T_HCDM_CONTRASTSUMDATA B WHERE A.FID = B.FID) "
                + "AND EXISTS (SELECT FID FROM T_HCDM_CONTRASTDATA C WHERE A.FID = C.FID)",
            "SELECT FID,FCONTRASTIDENTITY,FCONTRASTPARENTIDENTITY,FCONTRASTPROPCONFID,FCONTRASTPROPVALUE,FROWINDEX,"
                + "FSUBINDEX,FCONTRASTPROPLABEL FROM T_HCDM_CONTRASTDATA WHERE FID = ?");
    }

    @Override
    protected String getBackupSql() {
        // Entry ids already in the backup table are skipped, so repeating the backup does not copy
        // a row twice.
        return "INSERT INTO T_HCDM_CONTRASTDATABAK (FENTRYID,FID,FSEQ,FCONTRASTIDENTITY,FCONTRASTPARENTIDENTITY,"
            + "FCONTRASTPROPCONFID,FCONTRASTPROPVALUE,FROWINDEX,FSUBINDEX,FCONTRASTPROPLABEL,FENTRYBOID) SELECT FENTRYID,"
            + "FID,FSEQ,FCONTRASTIDENTITY,FCONTRASTPARENTIDENTITY,FCONTRASTPROPCONFID,FCONTRASTPROPVALUE,FROWINDEX,"
            + "FSUBINDEX,FCONTRASTPROPLABEL,FENTRYBOID FROM T_HCDM_CONTRASTDATA B WHERE B.FID = ? "
            + "AND NOT EXISTS (SELECT FENTRYID FROM T_HCDM_CONTRASTDATABAK A WHERE A.FENTRYID = B.FENTRYID)";
    }

    @Override
    protected String getInsertNewSql() {
        return "INSERT INTO T_HCDM_CONTRASTSUMDATA (FENTRYID,FID,FDATA) VALUES (?,?,?)";
    }

    @Override
    protected String getDeleteOldSql() {
        return "DELETE FROM T_HCDM_CONTRASTDATA WHERE FID = ?";
    }

    /**
     * 每张标准表一行
     */
    @Override
    protected List<Object[]> toNewRows(Long stdId, List<Row> rows) {
        // A table with no old rows gets no new row.
        if (rows.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> datas = new ArrayList<>(rows.size());
        for (Row row : rows) {
            // Each old row becomes one JSON object with keys identity, parentIdentity, propConfId,
            // propValue, rowIndex, subIndex and propLabel, in that order. FSEQ, FENTRYID and
            // FENTRYBOID are kept only in the backup.
            Map<String, Object> data = new LinkedHashMap<>(8);
            data.put("identity", row.getString("FCONTRASTIDENTITY"));
            data.put("parentIdentity", row.getString("FCONTRASTPARENTIDENTITY"));
            data.put("propConfId", row.getLong("FCONTRASTPROPCONFID"));
            data.put("propValue", row.getString("FCONTRASTPROPVALUE"));
            data.put("rowIndex", row.getInteger("FROWINDEX"));
            data.put("subIndex", row.getInteger("FSUBINDEX"));
            data.put("propLabel", row.getString("FCONTRASTPROPLABEL"));
            datas.add(data);
        }
        List<Object[]> newRows = new ArrayList<>(1);
        // The single new row gets a fresh id from genLongId for hcdm_contrastsumdata, the table id
        // as FID, and the JSON array in the order the entry query returned the rows.
        newRows.add(new Object[] {ORM.create().genLongId("hcdm_contrastsumdata"), stdId, JSON.toJSONString(datas)});
        return newRows;
    }
}
