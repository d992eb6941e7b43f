/*
 * Builds the runtime shape of the detail entry from an adjustment field configuration.
 * getDetailFields reads the configured detail fields in config order. getPersonProperty resolves
 * each field number against the person entity's header first and its entryentity second, and
 * fields that resolve nowhere are dropped. createEntryAp turns the resolved fields into grid
 * columns, and getBillEntityType appends the same dy_ columns as properties of the entry. Both
 * must therefore be given the same config id and person type for column keys and properties to
 * match. getApprBillEntryPropertyMap strips the dy_ prefix again when fields are read back.
 */
package kd.swc.hcdm.business.adjapprbill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;

/**
 * 定调薪明细的动态网格：列和实体类型在运行时由调整字段配置生成。配置的每个明细字段（fieldnumber）是定调薪人员实体
 * （表头或其分录 entryentity）的一个字段，明细列 dy_&lt;fieldnumber&gt; 沿用该字段的类型，标题取明细字段的名称。
 */
public final class DecAdjApprCreateGridHelper {

    /**
     * 明细分录
     */
    public static final String ENTRY_KEY = "adjapprdetailentry";

    private DecAdjApprCreateGridHelper() {
    }

    /**
     * @param key 定调薪人员字段
     * @return 明细列标识
     */
    public static String buildKey(String key) {
        // Keeps generated columns apart from the entry's designed fields.
        // getApprBillEntryPropertyMap and other callers rely on exactly this three-character
        // prefix; for example, field "amount" becomes column "dy_amount".
        return "dy_" + key;
    }

    /**
     * @param parts 各部分
     * @return 各部分以“_”连接的键
     */
    public static String combineStrings(String... parts) {
        return String.join("_", parts);
    }

    /**
     * 明细网格的元数据：按配置的顺序，每个明细字段一列
     *
     * @param entityMetadata 单据元数据
     * @param adjFieldCfgId  调整字段配置
     * @param personType     定调薪人员实体类型
     * @return 网格元数据
     */
    public static EntryAp createEntryAp(EntityMetadata entityMetadata, Long adjFieldCfgId, DynamicObjectType personType) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(ENTRY_KEY);
        // Columns follow the configuration order. A config that lists the same field number twice
        // produces two items with the same key.
        for (DynamicObject detailField : getDetailFields(adjFieldCfgId)) {
            DynamicProperty personProp = getPersonProperty(personType, detailField.getString("fieldnumber"));
            if (personProp != null) {
                EntryFieldAp fieldAp = new EntryFieldAp();
                fieldAp.setKey(buildKey(detailField.getString("fieldnumber")));
                fieldAp.setName(new LocaleString(detailField.getString("name")));
                // The column takes the field kind of the resolved person property, so the grid
                // column and the person field are of the same kind.
                fieldAp.setFieldKind(personProp.getKind());
                entryAp.getItems().add(fieldAp);
            }
        }
        return entryAp;
    }

    /**
     * 单据的运行时实体类型：与设计的类型相同，明细分录另加配置的明细列
     *
     * @param oldMainType   设计的单据实体类型
     * @param personType    定调薪人员实体类型
     * @param adjFieldCfgId 调整字段配置
     * @return 新的实体类型
     */
    public static MainEntityType getBillEntityType(MainEntityType oldMainType, DynamicObjectType personType, Long adjFieldCfgId) {
        // Every property is cloned into a new type, so oldMainType and its properties are not
        // modified by adding the dynamic columns.
        MainEntityType newMainType = new MainEntityType(oldMainType.getName());
        newMainType.setDisplayName(oldMainType.getDisplayName());
        for (DynamicProperty property : oldMainType.getProperties()) {
            if (!ENTRY_KEY.equals(property.getName())) {
                newMainType.addProperty((DynamicProperty) property.clone());
                continue;
            }
            // Only the entry named ENTRY_KEY is rebuilt. Its designed properties are cloned first,
            // then the configured columns are appended after them.
            EntryType entryType = new EntryType(ENTRY_KEY);
            for (DynamicProperty entryProp : property.getItemType().getProperties()) {
                entryType.addProperty((DynamicProperty) entryProp.clone());
            }
            for (DynamicObject detailField : getDetailFields(adjFieldCfgId)) {
                DynamicProperty personProp = getPersonProperty(personType, detailField.getString("fieldnumber"));
                if (personProp != null) {
                    // Cloning the person property carries over that field's type and settings. It
                    // is then renamed to the dy_ key and given the configured name as display
                    // name.
                    DynamicProperty column = (DynamicProperty) personProp.clone();
                    column.setName(buildKey(detailField.getString("fieldnumber")));
                    column.setDisplayName(new LocaleString(detailField.getString("name")));
                    entryType.addProperty(column);
                }
            }
            // The rebuilt entry is added at the point where the original entry appeared in the
            // iteration, and it keeps the original display name.
            DynamicProperty entryProperty = new EntryProp(ENTRY_KEY, entryType);
            entryProperty.setDisplayName(property.getDisplayName());
            newMainType.addProperty(entryProperty);
        }
        return newMainType;
    }

    /**
     * @param entryType 明细分录类型
     * @return 明细字段编码（列标识去掉 dy_）到字段（可修改的新集合）
     */
    public static Map<String, IDataEntityProperty> getApprBillEntryPropertyMap(EntityType entryType) {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        // Example: key dy_amount maps to "amount", while a designed key such as seq stays "seq".
        // If a designed key equals a stripped key, the later field in iteration order replaces the
        // earlier one.
        entryType.getFields().forEach((key, field) -> fields.put(key.startsWith("dy_") ? key.substring(3) : key, field));
        return fields;
    }

    /**
     * @return 配置的明细字段，按配置的顺序
     */
    static List<DynamicObject> getDetailFields(Long adjFieldCfgId) {
        List<DynamicObject> detailFields = new ArrayList<>(64);
        // A configuration that cannot be found yields an empty list, so no dynamic columns are
        // produced.
        DynamicObject adjFieldCfg = DomainFactory.getInstance(AdjApprovalApplicationService.class).getAdjFieldCfgById(adjFieldCfgId);
        if (adjFieldCfg == null) {
            return detailFields;
        }
        for (DynamicObject cfgEntry : adjFieldCfg.getDynamicObjectCollection("entryentity")) {
            DynamicObject detailField = cfgEntry.getDynamicObject("adjdetailfield");
            // Config rows without a selected detail field are skipped.
            if (detailField != null) {
                detailFields.add(detailField);
            }
        }
        return detailFields;
    }

    /**
     * @return 定调薪人员表头或分录中名为 fieldNumber 的字段，没有时为 null
     */
    static DynamicProperty getPersonProperty(DynamicObjectType personType, String fieldNumber) {
        DynamicProperty property = personType.getProperty(fieldNumber);
        // A header property whose kind is "entry" is not used as a column source. Lookup then
        // falls through to the fields of entryentity.
        if (property != null && !"entry".equals(property.getKind())) {
            return property;
        }
        DynamicProperty entry = personType.getProperty("entryentity");
        // Returns null when the person type has no entryentity or the field is absent there as
        // well.
        return entry == null ? null : entry.getItemType().getProperty(fieldNumber);
    }
}
