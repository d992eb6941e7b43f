/*
 * Extends the entry grid with currency formatting on the client and a data refresh. setFmtInfo and
 * updateCellFmt build a sign-and-precision map through currencyFmt and call a named method on the
 * client control with it. initGridConfig passes column settings straight through. bindData runs
 * before a page is drawn: it reconciles the model's detail rows with the bill's saved person
 * entries, then lets the base grid bind.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.flatstructure.DetailFlatStructureService;

/**
 * 定调薪明细网格：运行时的列设置（隐藏、冻结），以及按各行币种显示金额（币种符号、精度）。调前金额（dy_pre 开头的列）按
 * 调前币种，其余按行的币种。明细即单据的定调薪人员分录，显示时去掉已不在其中的行，补上页面还没有的已保存分录。
 */
public class DecAdjApprEntryGrid extends EntryGrid {

    /**
     * 列设置
     *
     * @param gridConfig 列标识到设置
     */
    public void initGridConfig(Map<String, GridConfigurationRow> gridConfig) {
        setGridConfigurationRows(gridConfig.values());
    }

    /**
     * 列按币种显示
     *
     * @param property 币种列
     * @param currency 币种，可为 null
     */
    public void setFmtInfo(IDataEntityProperty property, DynamicObject currency) {
        // Applies to the whole column; a null property sends a null field name.
        Map<String, Object> fmt = currencyFmt(currency);
        fmt.put("field", property == null ? null : property.getName());
        clientProxy().invokeControlMethod(getKey(), "setFmtInfo", fmt);
    }

    /**
     * 行上这些金额列按行的币种显示
     *
     * @param fieldKeys 金额列
     * @param rowIndex  行
     */
    public void updateCellFmt(List<String> fieldKeys, int rowIndex) {
        // If there is no row at this index, nothing is sent.
        DynamicObject row = getView().getModel().getEntryRowEntity(getEntryKey(), rowIndex);
        if (row == null) {
            return;
        }
        for (String fieldKey : fieldKeys) {
            // A column whose key starts with dy_pre takes the pre-adjustment currency; every other
            // column takes the row's current currency.
            String currencyKey = fieldKey.startsWith("dy_pre") ? "dy_precurrency" : "dy_currency";
            // The currency is read only if the row's type has that column; otherwise the default
            // format applies.
            DynamicObject currency = row.getDataEntityType().getProperties().containsKey(currencyKey)
                ? row.getDynamicObject(currencyKey) : null;
            Map<String, Object> fmt = currencyFmt(currency);
            fmt.put("row", rowIndex);
            fmt.put("field", fieldKey);
            clientProxy().invokeControlMethod(getKey(), "setCellFmt", fmt);
        }
    }

    /**
     * 显示一页前，去掉分录已不在单据已保存的定调薪人员中的明细行（已删除的行不再显示，行号随之），把页面还没有的分录补为明细行：
     * 后台或另一请求添加的人员在刷新后显示
     */
    @Override
    public void bindData() {
        IDataModel model = getView().getModel();
        Object billId = model.getDataEntity().getPkValue();
        // Only a saved bill (a non-zero Long id) is reconciled; an unsaved bill binds as it is.
        if (billId instanceof Long && (Long) billId != 0L) {
            DynamicObjectCollection rows = model.getEntryEntity(getEntryKey());
            // Taken before any removal, so entries already on the page are never appended a second
            // time.
            Set<Long> shownEntryIds = rows.stream().map(row -> row.getLong("adjperentryid")).collect(Collectors.toSet());
            AdjApprPerQueryParam param = new AdjApprPerQueryParam();
            param.setAdjApprBillIds(Collections.singletonList((Long) billId));
            DynamicObject[] persons = DecAdjApprGridHelper.getAdjApprPersonData("id,entryentity", param);
            List<DynamicObject> storedRows = new DetailFlatStructureService().convertPersonObjToFlatStructure(persons,
                rows.getDynamicObjectType());
            Set<Long> storedEntryIds = storedRows.stream().map(row -> row.getLong("adjperentryid")).collect(Collectors.toSet());
            // Example: page entries 10, 11 and 12 against saved entries 10, 12 and 13. Entry 11 is
            // removed, 10 and 12 get seq 1 and 2, and 13 is appended with seq 3.
            rows.removeIf(row -> !storedEntryIds.contains(row.getLong("adjperentryid")));
            // Renumbering closes the gaps left by removed rows, so seq runs from 1 to n.
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
            for (DynamicObject row : storedRows) {
                if (!shownEntryIds.contains(row.getLong("adjperentryid"))) {
                    // rows.size() is read before the add, so each appended row numbers one past
                    // the current last row.
                    row.set("seq", rows.size() + 1);
                    rows.add(row);
                }
            }
        }
        super.bindData();
    }

    private static Map<String, Object> currencyFmt(DynamicObject currency) {
        Map<String, Object> fmt = new LinkedHashMap<>(4);
        fmt.put("sign", currency == null ? null : currency.getString("sign"));
        // Without a currency, the sign is null and amounts show two decimals.
        fmt.put("precision", currency == null ? Integer.valueOf(2) : Integer.valueOf(currency.getInt("amtprecision")));
        return fmt;
    }

    private IClientViewProxy clientProxy() {
        return getView().getService(IClientViewProxy.class);
    }
}
