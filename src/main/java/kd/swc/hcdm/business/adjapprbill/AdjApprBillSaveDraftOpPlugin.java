/*
 * During a save-draft operation, before the transaction starts, copies the bill detail rows named
 * in the operation option "changeEntryRowIndex" into their adjustment-person records. The option
 * is a JSON set of row indexes. For each bill, the chosen rows and their person ids go to
 * DecAdjApprGridHelper.saveRowsToAdjApprPerson in one call.
 */
package kd.swc.hcdm.business.adjapprbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;

/**
 * 定调薪申请单暂存（savedraft 操作插件）
 * Writes the detail rows whose indexes the operation option "changeEntryRowIndex" names (a JSON
 * set of row indexes of the entry adjapprdetailentry) into their persons (hcdm_adjapprperson).
 */
public class AdjApprBillSaveDraftOpPlugin extends AbstractOperationServicePlugIn {

    private static final String ENTRY_KEY = DecAdjApprCreateGridHelper.ENTRY_KEY;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Set<Integer> rowIndexes = JSON.parseObject(getOption().getVariableValue("changeEntryRowIndex"),
            new TypeReference<Set<Integer>>() {
            });
        // A missing or empty index set means no row changed, so every bill is left as it is and
        // nothing is written.
        if (rowIndexes == null || rowIndexes.isEmpty()) {
            return;
        }
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(ENTRY_KEY);
            List<DynamicObject> rows = new ArrayList<>(rowIndexes.size());
            List<Long> personIds = new ArrayList<>(rowIndexes.size());
            for (Integer rowIndex : rowIndexes) {
                // An index at or past the end of this bill's entry is skipped; e.g. indexes {0, 5}
                // on a three-row entry give one row.
                if (rowIndex < entryRows.size()) {
                    rows.add(entryRows.get(rowIndex));
                    // In the flat entry a row's id holds its person id, so these ids pick the
                    // persons that the saved rows update.
                    personIds.add(entryRows.get(rowIndex).getLong("id"));
                }
            }
            AdjApprPerQueryParam param = new AdjApprPerQueryParam();
            param.setAdjPersonIdList(personIds);
            DecAdjApprGridHelper.saveRowsToAdjApprPerson(rows, param);
        }
    }
}
