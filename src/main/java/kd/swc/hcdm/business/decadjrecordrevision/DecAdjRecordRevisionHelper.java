package kd.swc.hcdm.business.decadjrecordrevision;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.Pair;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 定调薪记录修订帮助类
 * The revision form revises salary records (hcdm_salaryadjrecord) with the person data kept with
 * each (hcdm_decadjrelperson, whose salaryadjrecord is the record). A row of the form holds the
 * record's fields with the suffix "_r" and the person's with "_p". Which row fields may be revised
 * is configured per data source (hcdm_revisefieldcfg) and per attribution type of the adjustment
 * reason (hcdm_attrtypefieldcfg).
 */
public class DecAdjRecordRevisionHelper {

    /** 定调薪记录修订页面 */
    private static final String FORM_REVISION = "hcdm_revision";

    /** 定调薪记录 */
    public static final String ENTITY_RECORD = "hcdm_salaryadjrecord";

    /** 定调薪记录的人员信息 */
    public static final String ENTITY_REL_PERSON = "hcdm_decadjrelperson";

    /** 修订字段配置：按数据来源（datasource），分录 entryentity 的 fieldkey、isrevised、isnewisrevised */
    private static final String ENTITY_REVISE_FIELD_CFG = "hcdm_revisefieldcfg";

    /** 归属类型字段配置：按归属类型（attributiontype），分录 entryentity 的 fieldkey、isenable（锁定） */
    private static final String ENTITY_ATTR_TYPE_FIELD_CFG = "hcdm_attrtypefieldcfg";

    /** 明细字段，contrastprop 为其对比属性配置 */
    private static final String ENTITY_DETAIL_FIELD = "hcdm_adjdetailfield";

    private static final String SUFFIX_PERSON = "_p";

    /**
     * 新增定调薪数据：修订页面（弹窗）以新增模式为档案打开，不显示提示。
     * The revision form, modal, in add-new mode for the file (custom params type = "addnew",
     * key_custom_param_fileid = the file id, tipsvisible = false).
     *
     * @param fileId 定调薪档案id
     */
    public static FormShowParameter partAddnew(String fileId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_REVISION);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("新增定调薪数据", "DecAdjRecordRevisionHelper_0", "swc-hcdm-business"));
        parameter.setCustomParam("type", "addnew");
        parameter.setCustomParam("key_custom_param_fileid", fileId);
        parameter.setCustomParam("tipsvisible", Boolean.FALSE);
        return parameter;
    }

    /**
     * @param key 字段
     * @return 修订页面行上的字段标识
     */
    public static String buildPKey(String key) {
        return key + SUFFIX_PERSON;
    }

    /**
     * 修订页面行字段对应的记录（或人员）字段：去掉后缀，如 adminorg_p 为 adminorg；没有该后缀时不变。
     */
    public static String getKeyOfEntityFromDB(String key, String suffix) {
        return key.endsWith(suffix) ? key.substring(0, key.length() - suffix.length()) : key;
    }

    /**
     * 按记录id取定调薪记录及其人员信息
     *
     * @param ids 定调薪记录id
     * @return 记录id 到（hcdm_salaryadjrecord 到记录，hcdm_decadjrelperson 到人员信息），记录不存在的不在其中
     */
    public static Map<Long, Map<String, DynamicObject>> getRevisionDyByIds(Object[] ids) {
        Map<Long, Map<String, DynamicObject>> result = new LinkedHashMap<>(ids.length);
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper(ENTITY_RECORD);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper(ENTITY_REL_PERSON);
        for (Object id : ids) {
            DynamicObject record = recordHelper.queryOne(id);
            if (record == null) {
                continue;
            }
            DynamicObject person = personHelper.queryOne("id", new QFilter[] {new QFilter("salaryadjrecord", "=", id)});
            person = person == null ? null : personHelper.queryOne(person.get("id"));
            Map<String, DynamicObject> dys = new HashMap<>(2);
            dys.put(ENTITY_RECORD, record);
            dys.put(ENTITY_REL_PERSON, person == null ? personHelper.generateEmptyDynamicObject() : person);
            result.put(record.getLong("id"), dys);
        }
        return result;
    }

    /**
     * 校验定调薪类型：同一档案的同一定调薪项目只能有一行定薪数据。
     *
     * @param rows 修订页面的行
     * @return 错误提示，没有错误时为空字符串
     */
    public static String validateAttributionType(DynamicObjectCollection rows) {
        Set<String> decFileItems = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            long itemId = row.getLong("standarditem_r.id");
            if (itemId == 0L || !AdjAttributionType.DECATTRTYPE.getCode().equals(row.getString("salaryadjrsn_r.attributiontype"))) {
                continue;
            }
            if (!decFileItems.add(row.getLong("salaryadjfile_r.id") + "_" + itemId)) {
                return ResManager.loadKDString("第{0}行：同一定调薪档案的同一定调薪项目只能有一条定薪数据。",
                    "DecAdjRecordRevisionHelper_1", "swc-hcdm-business", row.getInt("seq"));
            }
        }
        return "";
    }

    /**
     * 对比属性配置id 到（修订页面的字段，是否不受薪酬标准表的对比属性约束）：取设置了对比属性的明细字段，
     * 对比属性的 freeonrevision 为是时不受约束。
     */
    public static Map<Long, Pair<String, Boolean>> getFieldContrastMap() {
        Map<Long, Pair<String, Boolean>> fieldContrastMap = new LinkedHashMap<>(16);
        for (DynamicObject field : new SWCDataServiceHelper(ENTITY_DETAIL_FIELD).query("fieldnumber,contrastprop",
            new QFilter[0])) {
            DynamicObject contrastProp = field.getDynamicObject("contrastprop");
            if (contrastProp != null) {
                fieldContrastMap.put(contrastProp.getLong("id"), new Pair<>(buildPKey(field.getString("fieldnumber")),
                    contrastProp.getBoolean("freeonrevision")));
            }
        }
        return fieldContrastMap;
    }

    /**
     * @param types 各行定调薪原因的归属类型
     * @return 归属类型 到其字段配置（分录 entryentity：fieldkey、isenable），没有配置的类型不在其中
     */
    public static Map<String, DynamicObject> getFieldMapByType(List<String> types) {
        Map<String, DynamicObject> fieldMap = new HashMap<>(4);
        for (DynamicObject cfg : new SWCDataServiceHelper(ENTITY_ATTR_TYPE_FIELD_CFG).query("attributiontype,entryentity",
            new QFilter[] {new QFilter("attributiontype", "in", new LinkedHashSet<>(types))})) {
            fieldMap.put(cfg.getString("attributiontype"), cfg);
        }
        return fieldMap;
    }

    /**
     * @return 数据来源（EventTypeEnum 的编码）到其修订字段配置（分录 entryentity：fieldkey、isrevised、isnewisrevised）
     */
    public static Map<String, DynamicObject> getReviseFieldMapByDataSource() {
        Map<String, DynamicObject> fieldMap = new HashMap<>(4);
        for (DynamicObject cfg : new SWCDataServiceHelper(ENTITY_REVISE_FIELD_CFG).query("datasource,entryentity",
            new QFilter[0])) {
            fieldMap.put(cfg.getString("datasource"), cfg);
        }
        return fieldMap;
    }

    /**
     * @param row 修订页面的行
     * @return 行的定调薪原因为调薪
     */
    public static boolean isAdjType(DynamicObject row) {
        return AdjAttributionType.ADJATTRTYPE.getCode().equals(row.getString("salaryadjrsn_r.attributiontype"));
    }

    /**
     * @param fileId 定调薪档案id（数字字符串），可为空
     * @return 档案的业务对象id，没有档案时为 null
     */
    public static Long getAdjFileBoId(Object fileId) {
        if (fileId == null || SWCStringUtils.isEmpty(fileId.toString())) {
            return null;
        }
        DynamicObject file = SalaryAdjFileServiceHelper.queryAdjFileInfoByFileId(Long.valueOf(fileId.toString()));
        return file == null ? null : file.getLong("boid");
    }

    /**
     * 释放数据的互斥锁
     *
     * @param entity 实体
     * @param ids    数据id，空的跳过
     * @param op     操作
     */
    public static void removeMutexLock(String entity, List<Long> ids, String op) {
        for (Long id : ids) {
            if (id != null) {
                MutexHelper.release(entity, op, String.valueOf(id));
            }
        }
    }

    /**
     * @return 修订页面行上人员信息的字段（带 _p 后缀）：人员信息实体的字段
     */
    public static Set<String> getPerProps() {
        Set<String> perProps = new LinkedHashSet<>(32);
        for (DynamicProperty property : EntityMetadataCache.getDataEntityType(ENTITY_REL_PERSON).getProperties()) {
            if (!"id".equals(property.getName()) && !ENTITY_RECORD.equals(property.getRefEntity())) {
                perProps.add(buildPKey(property.getName()));
            }
        }
        return perProps;
    }
}
