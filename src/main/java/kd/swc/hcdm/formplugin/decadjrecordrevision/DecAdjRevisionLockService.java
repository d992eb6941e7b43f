/*
 * Works out which fields in each row of the "revisionentry" grid can be edited and applies that to
 * the view. doBizLock picks the row indexes and builds three maps, each from row index to field
 * key to an enabled flag. It gets them from changeEntryStyle and two form-plugin helpers, then
 * passes them to setEnableByFieldKeyLockStatusMap. That method merges them into the shared
 * allFieldKeyLockStatusMap and calls setEnable for each row. Inside changeEntryStyle, every row
 * starts with all of its configured revise fields set to true, and then the lock steps overwrite
 * some of them to false.
 */
package kd.swc.hcdm.formplugin.decadjrecordrevision;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropResult;
import kd.swc.hcdm.business.decadjrecordrevision.DecAdjRecordRevisionHelper;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.enums.EventTypeEnum;
import kd.swc.hcdm.formplugin.AbstractFieldLockService;

import org.apache.commons.collections4.MapUtils;

public class DecAdjRevisionLockService extends AbstractFieldLockService {

    private static final Log logger = LogFactory.getLog(DecAdjRevisionLockService.class);

    /**
     * Holds the merged state across every doBizLock call on this instance. The shown code never
     * clears it, so rows stored by an earlier call are sent to setEnable again on later calls,
     * with their last known values.
     */
    private Map<Integer, Map<String, Boolean>> allFieldKeyLockStatusMap =Maps.newHashMapWithExpectedSize(16);

    public DecAdjRevisionLockService(IFormView view) {
        super(view);
    }

    /**
     * The three maps are merged in list order, so for the same row and field the frequency map
     * beats the grade/rank map, which beats changeEntryStyle. For example, if changeEntryStyle
     * sets a key to true and the frequency map sets it to false, the field ends up disabled.
     */
    @Override
    protected void doBizLock(int[] rowIdx) {
        //如果为空证明需要全部锁定
        if (rowIdx == null) {
            // A null rowIdx means every current row: with 3 rows in the grid it becomes {0, 1, 2}.
            DynamicObjectCollection rows = this.getView().getModel().getEntryEntity("revisionentry");
            List<Integer> rowIdxTemp = Lists.newArrayListWithCapacity(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                rowIdxTemp.add(i);
            }
            rowIdx = rowIdxTemp.stream().mapToInt(Number::intValue).toArray();
        }

        //基础类锁定服务
        Map<Integer, Map<String, Boolean>> changeEntryStyleLockStatusMap = this.changeEntryStyle(rowIdx);
        logger.info("changeEntryStyle fieldKeyLockStatusMap0 is {}",changeEntryStyleLockStatusMap);

        //岗位职级多选锁定
        Map<Integer, Map<String, Boolean>> gradeAndRankLockStatusMap = DecAdjRecordRevisionFormPluginHelper.setAllEntryRowGradeAndRankColumnLock(rowIdx, this.getView(), this.getView().getModel());
        logger.info("changeEntryStyle fieldKeyLockStatusMap1 is {}",gradeAndRankLockStatusMap);

        //频度列锁定
        Map<Integer, Map<String, Boolean>> frequencyLockStatusMap = DecAdjRecordRevisionFormPluginHelper.setFrequencyEntryColumnLock(rowIdx,this.getView(),this.getView().getModel());
        logger.info("changeEntryStyle fieldKeyLockStatusMap2 is {}",frequencyLockStatusMap);

        //全部锁完之后统一结算最后锁定结果
        this.setEnableByFieldKeyLockStatusMap(Lists.newArrayList(changeEntryStyleLockStatusMap,gradeAndRankLockStatusMap,frequencyLockStatusMap));

    }




    /**
     * 修改单据体样式,动态修改锁
     */
    private Map<Integer,Map<String,Boolean>> changeEntryStyle(int[] rowIndexes) {
        // Each index in rowIndexes must be below entryEntity.size(), because
        // entryEntity.get(index) is used with no bounds check. When the grid is empty, an empty
        // map is returned and no row is locked by this step.
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("revisionentry");
        Map<Integer,Map<String,Boolean>>fieldKeyLockStatusMap = Maps.newHashMapWithExpectedSize(16);
        if (entryEntity.size() > 0) {
            // These lookups are loaded once for all rows instead of once per row. The type and
            // contrast lookups are built from every grid row, not only from the requested indexes.
            Map<String, DynamicObject> reviseFieldDysMap = DecAdjRecordRevisionHelper.getReviseFieldMapByDataSource();
            Map<String, DynamicObject> fieldMapDysMap = getFieldMapDysMapByType(entryEntity);
            Map<Long, List<ContrastPropResult>> contrastPropMap = getContrastPropResult(entryEntity);
            Map<Long, Pair<String,Boolean>> fieldContrastMap = DecAdjRecordRevisionHelper.getFieldContrastMap();

            for (int index : rowIndexes) {
                Map<String,Boolean> rowFieldKeyLockStatusMap = Maps.newHashMapWithExpectedSize(16);
                DynamicObject revisionDy = (DynamicObject) entryEntity.get(index);
                String dataSource = revisionDy.getString("datasource_r");
                // When the row's datasource has no revise configuration, the
                // SALARYADJRECORD_REVISION configuration is used instead. If that is also missing,
                // reviseFieldMap stays null, and the reset and revise-lock steps leave the row map
                // empty.
                DynamicObject reviseFieldMap = reviseFieldDysMap.get(dataSource);
                if (reviseFieldMap == null){
                    reviseFieldMap = reviseFieldDysMap.get(EventTypeEnum.SALARYADJRECORD_REVISION.getCode());
                }
                //重置锁定状态
                resetFieldLockStyle(reviseFieldMap, rowFieldKeyLockStatusMap);
                //如果数据来源为新增，则进行页面锁定
                if (EventTypeEnum.SALARYADJRECORD_REVISION_ADDNEW.getCode().equals(dataSource)) {
                    //新增方式打开时按新增可修订配置锁定
                    if (isAddNew()) {
                        // Add-new rows opened with the custom param type "addnew" are judged by
                        // the isnewisrevised flag. In every other case they are judged by
                        // isrevised.
                        lockUnReviseFieldsForAddNew(reviseFieldMap, rowFieldKeyLockStatusMap);
                    } else {
                        //不可修改的字段锁定
                        lockUnReviseFields(reviseFieldMap, rowFieldKeyLockStatusMap);
                    }
                } else {
                    lockUnReviseFields(reviseFieldMap, rowFieldKeyLockStatusMap);
                }


                //根据调薪类型动态页面锁定
                String type = revisionDy.getString("salaryadjrsn_r.attributiontype");
                // fieldMap is null when no configuration exists for the row's attribution type,
                // and lockKeyFields then adds nothing.
                DynamicObject fieldMap = fieldMapDysMap.get(type);
                lockKeyFields(fieldMap, rowFieldKeyLockStatusMap);
                // lockContrastProp treats a standard id of 0 as "no salary standard set".
                Long stdTableId = revisionDy.getLong("salarystd_r.id");
                List<ContrastPropResult> contrastPropResults = contrastPropMap.get(stdTableId);
                //设置薪酬标准对比字段锁
                if (!EventTypeEnum.INIT.getCode().equals(dataSource)) {
                    // Rows whose datasource is INIT skip contrast-field locking, so their contrast
                    // fields keep the values from the earlier steps.
                    lockContrastProp(revisionDy, contrastPropResults, fieldContrastMap, rowFieldKeyLockStatusMap);
                }
                //将整体数据结果放入集合
                fieldKeyLockStatusMap.put(index,rowFieldKeyLockStatusMap);
            }
            return fieldKeyLockStatusMap;
        }
        return fieldKeyLockStatusMap;

    }

    /**
     * fieldContrastMap maps a property-config id to a pair of (field key, exempt flag), and a true
     * flag means the field is never locked here. Example: with {1→("a",false), 2→("b",false),
     * 3→("c",true)} and a standard whose contrast props are {1}, only "b" is locked.
     */
    private void lockContrastProp(DynamicObject revisionDy, List<ContrastPropResult> contrastPropResults,
        Map<Long, Pair<String,Boolean>> fieldContrastMap, Map<String,Boolean> fieldKeyLockStatusMap) {
        List<String> lockFields = Lists.newArrayListWithExpectedSize(fieldContrastMap.size());
        //薪酬标准有对比字段时，锁定不在其中的对比字段
        if (!CollectionUtils.isEmpty(contrastPropResults)) {
            Set<Long> contrastPropIds =
                contrastPropResults.stream().map(con -> con.getPropConfigEntity().getId()).collect(Collectors.toSet());
            for (Map.Entry<Long, Pair<String,Boolean>> entry : fieldContrastMap.entrySet()) {
                if (!contrastPropIds.contains(entry.getKey())) {
                    // 没有对应的对比字段，锁这个字段。
                    if (!(boolean)entry.getValue().getValue()) {
                        lockFields.add(entry.getValue().getKey());
                    }
                }
            }
        } else {
            //薪酬标准无对比字段
            for (Map.Entry<Long, Pair<String,Boolean>> entry : fieldContrastMap.entrySet()) {
                // This branch locks the non-exempt fields only when the row has no standard (id
                // 0). A row whose standard has no contrast props leaves these fields as they were.
                long stdTableId = revisionDy.getLong("salarystd_r.id");
                //未设置薪酬标准时锁住该字段
                if (stdTableId == 0 && !(boolean)entry.getValue().getValue()) {
                    lockFields.add(entry.getValue().getKey());
                }
            }
        }
        // Writing false here overrides any true set earlier by resetFieldLockStyle for the same
        // key.
        if (!CollectionUtils.isEmpty(lockFields)) {
            lockFields.forEach(str ->fieldKeyLockStatusMap.put(str, Boolean.FALSE));
        }

    }


    /**
     * Entries marked isenable in the attribution-type configuration are the ones set to false,
     * which disables them.
     */
    private void lockKeyFields(DynamicObject fieldMap, Map<String,Boolean> fieldKeyLockStatusMap) {
        if (Objects.nonNull(fieldMap)) {
            DynamicObjectCollection entryDys = fieldMap.getDynamicObjectCollection("entryentity");
            List<String> lockFieldKeyList =
                entryDys.stream().filter(dy -> dy.getBoolean("isenable")).map(dy -> dy.getString("fieldkey"))
                    .collect(Collectors.toList());
            lockFieldKeyList.forEach(str -> fieldKeyLockStatusMap.put(str,Boolean.FALSE));
        }

    }

    /**
     * Fields whose isrevised flag is false are set to false, and all other fields keep the true
     * from the reset.
     */
    private void lockUnReviseFields(DynamicObject reviseFieldMap, Map<String,Boolean> fieldKeyLockStatusMap) {
        if (Objects.nonNull(reviseFieldMap)) {
            DynamicObjectCollection entryDys = reviseFieldMap.getDynamicObjectCollection("entryentity");
            List<String> unReviseFieldKeyList =
                entryDys.stream().filter(dy -> !dy.getBoolean("isrevised")).map(dy -> dy.getString("fieldkey"))
                    .collect(Collectors.toList());
            unReviseFieldKeyList.forEach(str -> fieldKeyLockStatusMap.put(str,Boolean.FALSE));
        }

    }

    /**
     * Works the same as lockUnReviseFields but reads isnewisrevised, which is used for add-new
     * rows in add-new mode.
     */
    private void lockUnReviseFieldsForAddNew(DynamicObject reviseFieldMap, Map<String,Boolean> fieldKeyLockStatusMap) {
        if (Objects.nonNull(reviseFieldMap)) {
            DynamicObjectCollection entryDys = reviseFieldMap.getDynamicObjectCollection("entryentity");
            List<String> unReviseFieldKeyList =
                entryDys.stream().filter(dy -> !dy.getBoolean("isnewisrevised")).map(dy -> dy.getString("fieldkey"))
                    .collect(Collectors.toList());
            unReviseFieldKeyList.forEach(str -> fieldKeyLockStatusMap.put(str,Boolean.FALSE));
        }

    }

    private void setEnableByFieldKeyLockStatusMap(List<Map<Integer,Map<String,Boolean>>> fieldKeyLockStatusMapList){
         if (!CollectionUtils.isEmpty(fieldKeyLockStatusMapList)) {
             Map<Integer, Map<String, Boolean>> allFieldKeyLockStatusMap = this.allFieldKeyLockStatusMap;
             for (Map<Integer, Map<String, Boolean>> fieldKeyLockStatusMap : fieldKeyLockStatusMapList) {
                 for (Map.Entry<Integer, Map<String, Boolean>> entry : fieldKeyLockStatusMap.entrySet()) {
                     Integer rowIndex = entry.getKey();
                     Map<String, Boolean> rowFieldLockMap = entry.getValue();
                     // computeIfAbsent creates the row's map the first time it is seen, and putAll
                     // lets a later map overwrite an earlier value for the same field.
                     Map<String, Boolean> childMap = allFieldKeyLockStatusMap.computeIfAbsent(rowIndex, k -> Maps.newHashMapWithExpectedSize(16));
                     childMap.putAll(rowFieldLockMap);
                 }
             }
         }

        logger.info("setEnableByFieldKeyLockStatusMap allFieldKeyLockStatusMap is {}",this.allFieldKeyLockStatusMap);

        // 先放开再锁定
        if (MapUtils.isNotEmpty(this.allFieldKeyLockStatusMap)) {
            // Every stored row is applied, including rows from earlier calls that were not in this
            // call's rowIdx.
            for (Map.Entry<Integer, Map<String, Boolean>> entry : this.allFieldKeyLockStatusMap.entrySet()) {
                Integer rowIndex = entry.getKey();
                Map<String,Boolean> rowFieldLockMap = entry.getValue();
                logger.info("setEnableByFieldKeyLockStatusMap rowIndex is {} ,rowFieldLockMap is {}",rowIndex,rowFieldLockMap);
                List<String> lockFieldsList = Lists.newArrayListWithExpectedSize(rowFieldLockMap.size());
                List<String> unLockFieldsList = Lists.newArrayListWithExpectedSize(rowFieldLockMap.size());
                for (Map.Entry<String,Boolean> rowFieldLockMapEntry : rowFieldLockMap.entrySet()) {
                    // true means enable and false means disable. Because each key appears only
                    // once per row map, a field never lands in both lists.
                    if (rowFieldLockMapEntry.getValue()) {
                        unLockFieldsList.add(rowFieldLockMapEntry.getKey());
                    } else {
                        lockFieldsList.add(rowFieldLockMapEntry.getKey());
                    }
                }
                // Fields are enabled before others are disabled, and each setEnable call takes the
                // whole list for the row at once.
                if (!CollectionUtils.isEmpty(unLockFieldsList)){
                    this.getView().setEnable(Boolean.TRUE, rowIndex, unLockFieldsList.toArray(new String[0]));
                }
                if (!CollectionUtils.isEmpty(lockFieldsList)) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, lockFieldsList.toArray(new String[0]));
                }
            }
        }
    }

    /**
     * Collects the attribution type of every row, duplicates included, and fetches the field
     * configurations in a single call. The result is keyed by type for the lookups in
     * changeEntryStyle.
     */
    private Map<String, DynamicObject> getFieldMapDysMapByType(DynamicObjectCollection entryEntity) {
        List<String> typeList = entryEntity.stream().map(dy -> dy.getString("salaryadjrsn_r.attributiontype"))
            .collect(Collectors.toList());
        return DecAdjRecordRevisionHelper.getFieldMapByType(typeList);
    }

    /**
     * Collects the salary-standard id of every row and gets all of their contrast properties in
     * one service call. The result is keyed by standard id.
     */
    private Map<Long, List<ContrastPropResult>> getContrastPropResult(DynamicObjectCollection entryEntity) {
        List<Long> stdTableIdList =
            entryEntity.stream().map(dy -> dy.getLong("salarystd_r.id")).collect(Collectors.toList());

        SalaryStdApplicationService salaryStdApplicationService =
            DomainFactory.getInstance(SalaryStdApplicationService.class);
        return salaryStdApplicationService.getContrastProp(stdTableIdList);
    }

    /**
     * Marks every field listed in the revise configuration as true, so each row starts fully
     * enabled before the lock steps switch some fields to false.
     */
    private void resetFieldLockStyle(DynamicObject reviseFieldMap, Map<String,Boolean> fieldKeyLockStatusMap) {
        if (Objects.nonNull(reviseFieldMap)) {
            DynamicObjectCollection entryDys = reviseFieldMap.getDynamicObjectCollection("entryentity");
            List<String> allFieldKeyList = entryDys.stream().map(dy -> dy.getString("fieldkey")).collect(Collectors.toList());
            allFieldKeyList.forEach(str -> fieldKeyLockStatusMap.put(str, Boolean.TRUE));
        }
    }

    private boolean isAddNew() {
        // Calling equals on the literal means a missing "type" param gives false rather than an
        // exception.
        String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
        return "addnew".equals(type);
    }
}
