/*
 * Shows salary-adjustment revision records in a list. It limits rows to the user's permitted
 * organizations and can pre-fill the adjustment-file-number filter from ids passed in by the
 * caller. For each page, beforePackageData re-queries the page's records and builds readable
 * "before" and "after" range names once. It stores them in GlobalParam, keyed by record id.
 * packageData, called per cell afterwards, reads that map and replaces the text of the two range
 * columns, so it depends on beforePackageData having run for the same page.
 */
package kd.swc.hcdm.formplugin.decadjrecordrevision;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapprbill.GradeAndRankNameHelper;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import kd.swc.hcdm.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class DecAdjRevisionRecordListPlugin extends AbstractListPlugin {

    /**
     * Filter key on the file number, not the id, so the ids passed in must be turned into numbers
     * before they can serve as defaults.
     */
    private static final String ADJSALARYFILENUM_KEY = "salaryadjfile.number";
    /**
     * The caller puts a List<Long> of adjustment-file ids into the list's custom parameters under
     * this key.
     */
    public static final String ADJFILEIDLIST_KEY =  "adjFileIdList";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        FilterColumn numberFilterColumn = args.getFilterColumn(ADJSALARYFILENUM_KEY);
        List<Long> adjFileIdList = (List<Long>) formShowParameter.getCustomParam(ADJFILEIDLIST_KEY);
        // With the parameter absent or empty, the number filter keeps its own defaults.
        if (adjFileIdList != null && adjFileIdList.size() > 0) {
            numberFilterColumn.setDefaultValues(getAdjFileNums(adjFileIdList));
        }

    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // When the user lacks permission on every organization, only records whose adjustment file
        // belongs to a permitted organization are shown.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28", "0VO5EV13=I9W", "hcdm_revisionrecord", "47150e89000000ac");
        if (!permOrgs.hasAllOrgPerm()) {
            event.addCustomQFilter(new QFilter("salaryadjfile.org.id", "in", permOrgs.getHasPermOrgs()));
        }
    }

    /**
     * 在填充数据前设置加薪范围
     * @param event
     */
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection pageData = event.getPageData();
        // Built once per page so that packageData, called for every cell, needs no queries. It is
        // stored under a fixed key, and each new page replaces the previous page's map.
        Map<Long, Map<String, String>> revisionRecordIdToGradeRankNameMap = setAmountStdRangeDisplay(pageData);
        //增加缓存
        GlobalParam.set("GRADE_AND_RANK_CACHE_KEY", revisionRecordIdToGradeRankNameMap);
    }

    /**
     * 渲染加薪标准级别映射关系
     * @param event
     */
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        // The event source is the column being rendered, and its field key picks the value to
        // show.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        String fieldKey = columnDesc.getFieldKey();
        DynamicObject rowData = event.getRowData();
        //设置级别范围
        Map<Long, Map<String, String>> amountStdRangeMapResult = (Map<Long, Map<String, String>>) GlobalParam.get("GRADE_AND_RANK_CACHE_KEY");
        // With no map stored, or an empty page, every cell keeps its default text.
        if (ObjectUtils.isEmpty(amountStdRangeMapResult)) {
            return;
        }
        long recordId = rowData.getLong("id");
        Map<String, String> amountStdRangeMap = amountStdRangeMapResult.get(recordId);
        // A record whose range could not be built keeps the default text in both range columns.
        if (amountStdRangeMap == null || amountStdRangeMap.size() <= 0) {
            return;
        }
        // Only these two columns are rewritten. A record with only one side computed gets null for
        // the other key here.
        if ("amountstdrangeshow".equals(fieldKey)) {
            event.setFormatValue(amountStdRangeMap.get("beforeRevision"));
        } else if ("amountstdrangeshowafter".equals(fieldKey)) {
            event.setFormatValue(amountStdRangeMap.get("afterRevision"));
        }

    }


    /**
     * 将加薪范围编码转换为加薪范围名称展示出来
     * @param pageData
     */
    public static Map<Long, Map<String, String>> setAmountStdRangeDisplay(DynamicObjectCollection pageData) {
        // Maps every page row's id to a map that may hold "beforeRevision", "afterRevision", both,
        // or neither.
        Map<Long, Map<String, String>> revisionRecordIdToGradeRankNameMap = new HashMap<>(16);
        // Records are re-read because the page rows may not carry the relation, range and standard
        // fields used below.
        DynamicObject[] coll = getRevisionRecord(pageData);
        List<String> amountStdRangeList = new ArrayList<>(10);
        List<String> matchGradeRankRelList = new ArrayList<>(10);
        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, DynamicObject> recordMap = Maps.newHashMapWithExpectedSize(16);

        List<String> amountStdRangeAfterList = new ArrayList<>(10);
        List<String> matchGradeRankRelAfterList = new ArrayList<>(10);
        Map<Long, List<Long>> stdItemAfterMap = Maps.newHashMapWithExpectedSize(16);

        // A single pass gathers the before and after values side by side so each lookup below can
        // be done in one batch call per side.
        for (DynamicObject rowData : coll) {
            // 修订前处理
            String matchGradeRankRel = rowData.getString("salargrel");
            if (!Strings.isNullOrEmpty(matchGradeRankRel)) {
                matchGradeRankRelList.add(matchGradeRankRel);
            }
            String amountStdRange = rowData.getString("amountstdrange");
            if (!Strings.isNullOrEmpty(amountStdRange)) {
                amountStdRangeList.add(amountStdRange);
            }
            // Item ids are grouped by salary standard, e.g. two records on standard 10 with items
            // 1 and 2 give {10:[1,2]}. An item repeated across records is added again.
            long salaryStdId = rowData.getLong("salarystd.id");
            List<Long> itemIds = stdItemMap.computeIfAbsent(salaryStdId, k -> Lists.newArrayList());
            itemIds.add(rowData.getLong("standarditem.id"));
            // Lets the second loop find a queried record by page id, since the query result need
            // not follow page order.
            recordMap.put(rowData.getLong("id"), rowData);
            // 修订后处理
            String matchGradeRankRelAfter = rowData.getString("entryentity.salargrelafter");
            if (!Strings.isNullOrEmpty(matchGradeRankRelAfter)) {
                matchGradeRankRelAfterList.add(matchGradeRankRelAfter);
            }
            String amountStdRangeAfter = rowData.getString("entryentity.amountstdrangeafter");
            if (!Strings.isNullOrEmpty(amountStdRangeAfter)) {
                amountStdRangeAfterList.add(amountStdRangeAfter);
            }
            // After-revision values come from the entry entity, grouped the same way as the before
            // values.
            long salaryStdAfterId = rowData.getLong("entryentity.salarystdafter.id");
            List<Long> itemAfterIds = stdItemAfterMap.computeIfAbsent(salaryStdAfterId, k -> Lists.newArrayList());
            itemAfterIds.add(rowData.getLong("entryentity.standarditemafter.id"));
        }

        // 匹配数据，步骤：1、获取薪酬等级、职位名称；2、获取是否仅薪档；3、将原来的映射关系转换为薪档级别名称映射，并将级差等级转换为薪档范围；
        GradeAndRankNameEntity gradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromMatchGradeRankRel(matchGradeRankRelList);
        // 修改后的
        GradeAndRankNameEntity gradeAndRankNameEntityAfter = GradeAndRankNameHelper.getGradeAndRankNameFromMatchGradeRankRel(matchGradeRankRelAfterList);

        // 用级差不用级别，没用到
        GradeAndRankNameHelper.getGradeAndRankNameFromAmountStdRange(amountStdRangeList);
        // 修改后的
        GradeAndRankNameHelper.getGradeAndRankNameFromAmountStdRange(amountStdRangeAfterList);

        // 获取薪酬项目是否使用薪档
        // 修改前处理
        SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
        // The result is salary standard id → (standard item id → whether that item uses ranks). It
        // is read per record below.
        Map<Long, Map<Long, Boolean>> useRankMap = service.getSalaryItemUseRankFlag(stdItemMap);
        // 修改后处理
        Map<Long, Map<Long, Boolean>> useRankAfterMap = service.getSalaryItemUseRankFlag(stdItemAfterMap);

        // Walks the page rows rather than the query result, so the result has one entry per
        // displayed row.
        for (DynamicObject row : pageData) {
            long revisionRecordId = row.getLong("id");
            Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
            DynamicObject collObj = recordMap.get(revisionRecordId);
            // 修改前处理
            long presalaryStdId = collObj.getLong("salarystd.id");
            long prestandardItemId = collObj.getLong("standarditem.id");
            String prematchGradeRankRel = collObj.getString("salargrel");
            Map<Long, Boolean> prerankMap = useRankMap.get(presalaryStdId);
            // The before range is built only when the record has a relation string and its
            // standard has rank flags. Otherwise "beforeRevision" stays unset.
            if (!Strings.isNullOrEmpty(prematchGradeRankRel) && !ObjectUtils.isEmpty(prerankMap)) {
                // Null when the item is missing from the flag map, and it is passed on unchanged.
                Boolean isUseRank = prerankMap.get(prestandardItemId);
                AmountStdRangeEntity amountStdRangeEntity = GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(prematchGradeRankRel, isUseRank, gradeAndRankNameEntity);
                // 加薪范围数据，前端页面展示的就是这个数据
                String amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(amountStdRangeEntity), gradeAndRankNameEntity);
                // packageData reads this key for the "amountstdrangeshow" column.
                map.put("beforeRevision", amountStdRangeName);
            }

            // 修改后处理
            long salaryStdId = collObj.getLong("entryentity.salarystdafter.id");
            long standardItemId = collObj.getLong("entryentity.standarditemafter.id");
            String matchGradeRankRel = collObj.getString("entryentity.salargrelafter");
            Map<Long, Boolean> rankMap = useRankAfterMap.get(salaryStdId);
            // Same rule for the after side: it needs both the relation string and the rank flags
            // of the after standard.
            if (!Strings.isNullOrEmpty(matchGradeRankRel) && !ObjectUtils.isEmpty(rankMap)) {
                Boolean isUseRank2 = rankMap.get(standardItemId);
                AmountStdRangeEntity amountStdRangeEntity2 = GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(matchGradeRankRel, isUseRank2, gradeAndRankNameEntityAfter);
                // 加薪范围数据，前端页面展示的就是这个数据
                String amountStdRangeName2 = GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(amountStdRangeEntity2), gradeAndRankNameEntityAfter);
                // packageData reads this key for the "amountstdrangeshowafter" column.
                map.put("afterRevision", amountStdRangeName2);
            }
            // Stored even when empty. packageData treats an empty map like a missing one.
            revisionRecordIdToGradeRankNameMap.put(revisionRecordId, map);
        }
        return revisionRecordIdToGradeRankNameMap;
    }

    /**
     * 查询当前页数据对应的修订记录
     *
     * @param pageData
     * @return
     */
    private static DynamicObject[] getRevisionRecord(DynamicObjectCollection pageData) {
        List<Long> recordIdList = Lists.newArrayListWithExpectedSize(10);
        // Only the current page's ids are queried, which keeps the lookup bounded by page size.
        pageData.forEach(data -> recordIdList.add(data.getLong("id")));

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_revisionrecord");
        // Fetches just the before and after fields read above, filtered to the page's record ids.
        return helper.queryOriginalArray("id, salargrel, calctype, amountstdrange, salarystd.id, salaryadjrsn.attributiontype,standarditem.id,"
                        + "entryentity.salargrelafter,entryentity.amountstdrangeafter, entryentity.calctypeafter, "
                        + "entryentity.salarystdafter.id,entryentity.salaryadjrsnafter.attributiontype,entryentity.standarditemafter.id",
                new QFilter[]{new QFilter("id", "in", recordIdList)});
    }

    /**
     * 根据关联的定调薪档案id获取其编码
     *
     * @param adjFileIdList
     * @return
     */
    private List<Object> getAdjFileNums(List<Long> adjFileIdList) {
        // Turns file ids into numbers so they can serve as default values for the number filter
        // column.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        QFilter filter = new QFilter("id", "in", adjFileIdList);
        DynamicObjectCollection resultsColl = helper.queryOriginalCollection("number", new QFilter[]{filter});
        List<Object> results = new ArrayList<>(10);
        // No matching files gives an empty list, so the filter gets no default values.
        if (resultsColl == null || resultsColl.size() == 0) {
            return results;
        }
        // Files are taken in query order, and an id with no file adds nothing.
        for (DynamicObject dynamicObject : resultsColl) {
            results.add(dynamicObject.getString("number"));
        }
        return results;
    }
}
