/*
 * Converts between detail rows and adjustment persons, where each person is a header plus an
 * entryentity collection. There are two row shapes. Rows whose type has adjpersonid are produced
 * by getFlatStructureType and convertAdjPersonObjToFlatStructureWithMap, and carry properties
 * named like the person's own. Grid rows use keys built by buildKey, with id as the person id and
 * adjperentryid as the entry id, and are produced by convertPersonObjToFlatStructure. The list
 * overload of convertFlatStructureToPersonObj checks which shape it was given and converts it
 * back. setContrastPropValues writes contrast property values into a model's rows on its own,
 * separate from the conversions.
 */
package kd.swc.hcdm.business.adjapprbill.flatstructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;

/**
 * 明细的平铺结构（每个人员分录一行，字段为 dy_&lt;人员字段&gt;；或 getFlatStructureType 的类型，字段即人员及其分录的字段）
 * 与定调薪人员（表头 + 分录 entryentity）之间的转换
 */
public class DetailFlatStructureService {

    /**
     * 定调薪人员
     */
    private static final String ENTITY_ADJ_APPR_PERSON = "hcdm_adjapprperson";

    /**
     * 定调薪人员的分录
     */
    private static final String PERSON_ENTRY = "entryentity";

    /**
     * 平铺结构的明细行所属人员的 id
     */
    private static final String ADJ_PERSON_ID = "adjpersonid";

    /**
     * 平铺的明细行转为定调薪人员：行 id 为人员 id（为 0 时按档案归并为新人员），adjperentryid 为人员分录 id；已保存的
     * 人员在其上更新。行上可带原始值 adjapprbill（所属单据），新人员用它。
     *
     * @param detailRows 明细行
     * @param dbPersons  已保存的人员
     * @return 人员，按行的顺序
     */
    public DynamicObject[] convertFlatStructureToPersonObj(List<DynamicObject> detailRows, DynamicObject[] dbPersons) {
        // Only the first row's type is checked, so one list must not mix the two shapes. An empty
        // list falls through to the second path and returns an empty array.
        if (!detailRows.isEmpty() && detailRows.get(0).getDataEntityType().getProperties().containsKey(ADJ_PERSON_ID)) {
            return convertFlatRowsToPersonObj(detailRows, dbPersons);
        }
        MainEntityType personType = EntityMetadataCache.getDataEntityType(ENTITY_ADJ_APPR_PERSON);
        DynamicObjectType personEntryType = personType.getProperty("entryentity").getItemType();
        // Each saved person can be found both by its id and by its negated file id. putIfAbsent
        // keeps the first saved person of each file when several persons share one file.
        Map<Long, DynamicObject> dbPersonMap = new HashMap<>(dbPersons.length);
        for (DynamicObject dbPerson : dbPersons) {
            dbPersonMap.put(dbPerson.getLong("id"), dbPerson);
            dbPersonMap.putIfAbsent(-dbPerson.getLong("adjfile.id"), dbPerson);
        }
        Map<Long, DynamicObject> persons = new LinkedHashMap<>(16);
        for (DynamicObject row : detailRows) {
            // Example: two new rows (id 0) of file 5 both get key -5. They land on one person: the
            // saved person of file 5 if there is one, otherwise a single new person.
            long personKey = row.getLong("id") != 0L ? row.getLong("id") : -row.getLong("dy_adjfile.id");
            // computeIfAbsent stores nothing when there is no saved match, so the branch below
            // creates and registers the person. A nonzero row id with no saved person therefore
            // gets a freshly generated id, not the row's own id.
            DynamicObject person = persons.computeIfAbsent(personKey, key -> dbPersonMap.get(key));
            if (person == null) {
                person = new DynamicObject(personType);
                person.set("id", ORM.create().genLongId(ENTITY_ADJ_APPR_PERSON));
                persons.put(personKey, person);
            }
            // The row is given the person id here, so it stays linked to the person that will be
            // saved.
            row.set("id", person.getLong("id"));
            // A bill is copied only when the row holds one. A row without a bill leaves the
            // person's loaded bill unchanged.
            if (row.get("adjapprbill") != null) {
                person.set("adjapprbill", row.get("adjapprbill"));
            }
            copyFields(row, person, personType);
            DynamicObjectCollection entries = person.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entries.stream().filter(item -> item.getLong("id") == row.getLong("adjperentryid"))
                .findFirst().orElse(null);
            if (entry == null) {
                entry = new DynamicObject(personEntryType);
                // A new entry keeps the row's adjperentryid if it has one, otherwise it takes an
                // id generated from the person entity's id sequence. The id is written back to the
                // row.
                long entryId = row.getLong("adjperentryid") != 0L ? row.getLong("adjperentryid")
                    : ORM.create().genLongId(ENTITY_ADJ_APPR_PERSON);
                entry.set("id", entryId);
                row.set("adjperentryid", entryId);
                entries.add(entry);
            }
            copyFields(row, entry, personEntryType);
        }
        // Persons come out in the order their key first appears in the rows. Saved persons that no
        // row refers to are left out.
        return persons.values().toArray(new DynamicObject[0]);
    }

    /**
     * 平铺结构（getFlatStructureType）的明细行转为定调薪人员：adjpersonid 相同的行为同一人员（已保存的在其上更新），行 id 为
     * 人员分录 id
     */
    private DynamicObject[] convertFlatRowsToPersonObj(List<DynamicObject> detailRows, DynamicObject[] dbPersons) {
        MainEntityType personType = getMainType();
        DynamicObjectType personEntryType = personType.getProperty(PERSON_ENTRY).getItemType();
        Map<Long, DynamicObject> dbPersonMap = new HashMap<>(dbPersons.length);
        for (DynamicObject dbPerson : dbPersons) {
            dbPersonMap.put(dbPerson.getLong("id"), dbPerson);
        }
        Map<Long, DynamicObject> persons = new LinkedHashMap<>(16);
        for (DynamicObject row : detailRows) {
            // Rows are grouped by adjpersonid. A person not found in dbPersons is created with
            // that same id, so an adjpersonid of 0 yields a person whose id is 0.
            long personId = row.getLong(ADJ_PERSON_ID);
            DynamicObject person = persons.computeIfAbsent(personId, key -> {
                DynamicObject found = dbPersonMap.get(key);
                if (found == null) {
                    found = new DynamicObject(personType);
                    found.set("id", key);
                }
                return found;
            });
            // Every header property except id and the entry collection is overwritten from the
            // row, nulls included. When a person has several rows, the last row's header values
            // win.
            for (DynamicProperty property : personType.getProperties()) {
                if (!"id".equals(property.getName()) && !PERSON_ENTRY.equals(property.getName())) {
                    person.set(property.getName(), row.get(property.getName()));
                }
            }
            DynamicObjectCollection entries = person.getDynamicObjectCollection(PERSON_ENTRY);
            // Here the row id is the entry id, so rows are matched to existing entries by it.
            DynamicObject entry = entries.stream().filter(item -> item.getLong("id") == row.getLong("id")).findFirst()
                .orElse(null);
            if (entry == null) {
                entry = new DynamicObject(personEntryType);
                entries.add(entry);
            }
            // All entry properties are copied, id included, so a new entry keeps the row's id.
            for (DynamicProperty property : personEntryType.getProperties()) {
                entry.set(property.getName(), row.get(property.getName()));
            }
        }
        return persons.values().toArray(new DynamicObject[0]);
    }

    /**
     * 定调薪人员转为平铺结构的明细行：每个人员分录一行，带人员表头的字段，adjpersonid 为人员 id
     *
     * @param persons 定调薪人员
     * @return 档案 id（人员的 adjfile）到明细行，按人员的顺序
     */
    public Map<Long, List<DynamicObject>> convertAdjPersonObjToFlatStructureWithMap(DynamicObject[] persons) {
        EntityType flatType = getFlatStructureType();
        MainEntityType personType = getMainType();
        Map<Long, List<DynamicObject>> flatRows = new LinkedHashMap<>(persons.length);
        for (DynamicObject person : persons) {
            // Persons sharing a file share one list. A person with no entries still gets its file
            // key, mapped to an empty list.
            List<DynamicObject> rows = flatRows.computeIfAbsent(person.getLong("adjfile.id"), key -> new ArrayList<>(4));
            for (DynamicObject entry : person.getDynamicObjectCollection(PERSON_ENTRY)) {
                DynamicObject row = (DynamicObject) flatType.createInstance();
                for (DynamicProperty property : personType.getProperties()) {
                    if (!"id".equals(property.getName()) && !PERSON_ENTRY.equals(property.getName())) {
                        row.set(property.getName(), person.get(property.getName()));
                    }
                }
                // Rows are later grouped by adjpersonid when they are converted back into persons.
                row.set(ADJ_PERSON_ID, person.getLong("id"));
                // Entry values are written last, so where an entry property has the same name as a
                // header property, the entry's value stays. The entry id becomes the row id.
                for (DynamicProperty property : entry.getDataEntityType().getProperties()) {
                    row.set(property.getName(), entry.get(property.getName()));
                }
                rows.add(row);
            }
        }
        return flatRows;
    }

    /**
     * 平铺结构的类型：定调薪人员表头的字段（不含 id）、adjpersonid（人员 id）和人员分录的字段（id 为分录 id）
     */
    public EntityType getFlatStructureType() {
        MainEntityType personType = getMainType();
        // A new type is built on every call. Entry properties are added first, then header
        // properties except id and the collection, then adjpersonid. The presence of adjpersonid
        // is how the list overload of convertFlatStructureToPersonObj recognises rows of this
        // type.
        EntityType flatType = new EntityType(ENTITY_ADJ_APPR_PERSON);
        for (DynamicProperty property : personType.getProperty(PERSON_ENTRY).getItemType().getProperties()) {
            // Cloned properties are added instead of the originals, so the property objects of the
            // cached person metadata are not attached to this new type.
            flatType.addProperty((DynamicProperty) property.clone());
        }
        for (DynamicProperty property : personType.getProperties()) {
            if (!"id".equals(property.getName()) && !PERSON_ENTRY.equals(property.getName())) {
                flatType.addProperty((DynamicProperty) property.clone());
            }
        }
        flatType.addProperty(new DynamicProperty(ADJ_PERSON_ID, "long", null, null));
        return flatType;
    }

    /**
     * @return 定调薪人员的类型
     */
    public MainEntityType getMainType() {
        return EntityMetadataCache.getDataEntityType(ENTITY_ADJ_APPR_PERSON);
    }

    /**
     * 各档案的平铺明细行转为定调薪人员
     *
     * @param flatRows  档案 id 到其明细行
     * @param dbPersons 已保存的人员
     * @return 人员，按档案和行的顺序
     */
    public DynamicObject[] convertFlatStructureToPersonObj(Map<Long, List<DynamicObject>> flatRows, DynamicObject[] dbPersons) {
        List<DynamicObject> detailRows = new ArrayList<>(16);
        // Rows are joined in the map's iteration order. A LinkedHashMap, such as the one
        // convertAdjPersonObjToFlatStructureWithMap returns, therefore keeps file order.
        flatRows.values().forEach(detailRows::addAll);
        return convertFlatStructureToPersonObj(detailRows, dbPersons);
    }

    /**
     * 定调薪人员转为平铺的明细行（convertFlatStructureToPersonObj 的反向）：每个人员分录一行，行 id 为人员 id，
     * adjperentryid 为人员分录 id，dy_&lt;字段&gt; 取人员表头或分录的同名字段
     *
     * @param persons 定调薪人员
     * @param rowType 明细行的类型
     * @return 明细行，按人员和分录的顺序
     */
    public List<DynamicObject> convertPersonObjToFlatStructure(DynamicObject[] persons, DynamicObjectType rowType) {
        List<DynamicObject> rows = new ArrayList<>(persons.length);
        for (DynamicObject person : persons) {
            for (DynamicObject entry : person.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = new DynamicObject(rowType);
                // Entry values are copied after header values and win on shared keys. id and
                // adjperentryid are set afterwards, so they hold no matter what was copied. This
                // is the layout the first branch of the list overload of
                // convertFlatStructureToPersonObj reads back.
                copyToRow(person, row);
                copyToRow(entry, row);
                row.set("id", person.getPkValue());
                row.set("adjperentryid", entry.getPkValue());
                rows.add(row);
            }
        }
        return rows;
    }

    private static void copyToRow(DynamicObject source, DynamicObject row) {
        for (DynamicProperty property : source.getDynamicObjectType().getProperties()) {
            String key = DecAdjApprCreateGridHelper.buildKey(property.getName());
            // Collection properties (kind "entry") are skipped, as are keys the row type lacks.
            // rowType therefore only needs to declare the columns it shows.
            if (!"entry".equals(property.getKind()) && row.getDataEntityType().getProperties().containsKey(key)) {
                row.set(key, source.get(property.getName()));
            }
        }
    }

    private static void copyFields(DynamicObject row, DynamicObject target, DynamicObjectType targetType) {
        for (DynamicProperty property : targetType.getProperties()) {
            String key = DecAdjApprCreateGridHelper.buildKey(property.getName());
            // id is skipped so the ids the caller assigned are kept. Keys that exist on the row
            // are copied even when the row value is null.
            if (!"id".equals(property.getName()) && row.getDataEntityType().getProperties().containsKey(key)) {
                target.set(property.getName(), row.get(key));
            }
        }
    }

    /**
     * 对比属性值写入明细行
     *
     * @param fieldToContrastCfg 明细字段到对比属性配置 id
     * @param rowIndex           行
     * @param model              单据
     * @param contrastPropValues 配置 id 到属性值，可为 null
     * @param pageType           列前缀 dy_ 或后缀 _p
     * @param writeMissing       没有值的列是否清空
     * @param fields             写入的明细字段
     */
    public static void setContrastPropValues(Map<String, Long> fieldToContrastCfg, int rowIndex, IDataModel model,
        Map<Long, Object> contrastPropValues, String pageType, boolean writeMissing, Set<String> fields) {
        for (String field : fields) {
            // The value is found through the field's contrast config id. When the value map is
            // null, every field's value is null.
            Object value = contrastPropValues == null ? null : contrastPropValues.get(fieldToContrastCfg.get(field));
            // With writeMissing false, fields without a value keep what the row already holds.
            // With writeMissing true, those fields are written as null.
            if (value != null || writeMissing) {
                // Example: field amount with pageType "_p" writes column amount_p. With "dy_", the
                // column key comes from buildKey instead.
                String key = "dy_".equals(pageType) ? DecAdjApprCreateGridHelper.buildKey(field) : field + pageType;
                DynamicObjectValueHelper.modelSetValueIfExist(model, key, value, rowIndex);
            }
        }
    }
}
