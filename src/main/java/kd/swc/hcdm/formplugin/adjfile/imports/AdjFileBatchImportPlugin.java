/*
 * Imports adjustment files row by row: each row is checked and turned into a file record, the
 * persons of the rows that pass go through a licence check, and the remaining files are saved.
 * importData calls checkRows, which builds the permission filters once through usableFilters and
 * converts each row with toFile. toFile throws KDBizException at the first failed check, and
 * checkRows keeps that message under the row number. Rows whose person the licence refuses are
 * dropped with the licence message. saveFiles then numbers the new files, writes all the others
 * with them in one save and reports each row as added or updated, so the results end up keyed by
 * ascending row number.
 */
package kd.swc.hcdm.formplugin.adjfile.imports;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.swc.hcdm.business.imports.builder.AdjFileSXSSFWorkbookBuilder;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪档案基本信息的导入插件。
 * The import plugin that the file list names to the import start form (hcdm_adjfileimptstart): each
 * row of the filled template adds a file (blank number) or updates the file of that number. A row
 * needs its required columns, codes the user may use (those the template's reference sheets list),
 * dates as yyyy-MM-dd and an employment relation, whose person and employee the file takes. The rows
 * that pass ask the licence for their persons before any file is saved.
 */
public class AdjFileBatchImportPlugin implements ImportPlugin {

    /**
     * Application id passed, with the file entity and the permission item, to both permission
     * lookups in usableFilters.
     */
    private static final String APP_ID = "0VO5EV13=I9W";

    /**
     * File entity used for loading, saving, metadata, code-rule numbering and the permission
     * lookups.
     */
    private static final String ENTITY_ADJFILE = "hcdm_adjfileinfo";

    /** 新增档案的权限项（与导入模板相同） */
    private static final String PERM_ITEM_ADD = "47156aff000000ac";

    /**
     * Resource project of every localized message built here.
     */
    private static final String PROJECT = "swc-hcdm-formplugin";

    /**
     * Column key and field of the file number, and also the field that matches a referenced record
     * to the value of a code cell.
     */
    private static final String NUMBER = "number";

    /**
     * Suffix of the columns that hold a referenced record's number: for example, key org.number
     * sets field org from the record with that number.
     */
    private static final String CODE_SUFFIX = ".number";

    /**
     * Pattern for every date column; parseDate reads it strictly.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    @Override
    public Map<Integer, String> importData(Map<Integer, Map<String, String>> rows, Set<String> mustInput,
        Map<String, String> captions) {
        // The TreeMap orders messages by row number; failed and refused rows get their message
        // here, and saved rows get theirs from saveFiles.
        Map<Integer, String> results = new TreeMap<>();
        Map<Integer, DynamicObject> files = checkRows(rows, mustInput, captions, results);
        // One person per checked file, in row order, taken from the employment relation in toFile.
        List<DynamicObject> persons = files.values().stream().map(file -> file.getDynamicObject("person"))
            .collect(Collectors.toList());
        // Only two entries of the result are read: failList, the refused person ids, and message,
        // the text that every refused row gets.
        Map<String, Object> cert = AdjFileCertCommonHelper.verifyCert(persons);
        Set<?> failIds = (Set<?>) cert.get("failList");
        for (Iterator<Map.Entry<Integer, DynamicObject>> it = files.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, DynamicObject> entry = it.next();
            // A null failList refuses no row; removing through the iterator keeps refused files
            // out of saveFiles.
            if (failIds != null && failIds.contains(entry.getValue().getLong("person.id"))) {
                results.put(entry.getKey(), (String) cert.get("message"));
                it.remove();
            }
        }
        // Saved rows never already have a message, so putAll adds entries without overwriting any.
        results.putAll(saveFiles(files));
        return results;
    }

    /**
     * The file of each row that passes the checks; each row that fails gets its first message in
     * results.
     */
    Map<Integer, DynamicObject> checkRows(Map<Integer, Map<String, String>> rows, Set<String> mustInput,
        Map<String, String> captions, Map<Integer, String> results) {
        // Built once per import and shared by every row.
        Map<String, QFilter> usable = usableFilters();
        // LinkedHashMap keeps the rows in the input map's order, which the licence call and
        // saveFiles follow.
        Map<Integer, DynamicObject> files = new LinkedHashMap<>();
        rows.forEach((rowNumber, row) -> {
            try {
                // A row that throws KDBizException stays out of files; any other exception leaves
                // this method.
                files.put(rowNumber, toFile(row, mustInput, captions, usable));
            } catch (KDBizException ex) {
                results.put(rowNumber, ex.getMessage());
            }
        });
        return files;
    }

    /**
     * Saves the files: a new one takes the next number of the code rule. Returns each row's result.
     */
    Map<Integer, String> saveFiles(Map<Integer, DynamicObject> files) {
        Map<Integer, String> results = new TreeMap<>();
        files.forEach((rowNumber, file) -> {
            // A null primary key marks a file made by generateEmptyDynamicObject; a loaded file
            // keeps its number.
            if (file.getPkValue() == null) {
                // The code rule gets the file and the org id set from the row.
                file.set(NUMBER, CodeRuleServiceHelper.getNumber(ENTITY_ADJFILE, file, file.getString("org.id")));
                results.put(rowNumber, ResManager.loadKDString("已新增档案{0}。", "AdjFileBatchImportPlugin_3", PROJECT,
                    file.getString(NUMBER)));
            } else {
                results.put(rowNumber, ResManager.loadKDString("已更新档案{0}。", "AdjFileBatchImportPlugin_4", PROJECT,
                    file.getString(NUMBER)));
            }
        });
        // One save call writes new and updated files together, after every new file has been
        // numbered.
        new SWCDataServiceHelper(ENTITY_ADJFILE).save(files.values().toArray(new DynamicObject[0]));
        return results;
    }

    /**
     * The row's file: the current version of the file with its number, else a new one, with the
     * row's values; a failed check throws its message.
     */
    private static DynamicObject toFile(Map<String, String> row, Set<String> mustInput, Map<String, String> captions,
        Map<String, QFilter> usable) {
        // Required columns are checked first, so a row missing one fails before any lookup.
        for (String key : mustInput) {
            if (StringUtils.isBlank(row.get(key))) {
                throw new KDBizException(ResManager.loadKDString("必填项：{0}未填写。", "AdjFileBatchImportPlugin_0", PROJECT,
                    caption(captions, key)));
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_ADJFILE);
        String number = row.get(NUMBER);
        DynamicObject file;
        // A blank number makes a new file in status A, enabled and flagged as current version,
        // with no query.
        if (StringUtils.isBlank(number)) {
            file = helper.generateEmptyDynamicObject();
            file.set("status", "A");
            file.set("enable", "1");
            file.set("iscurrentversion", Boolean.TRUE);
        } else {
            // Only the current version of the number matches; queryOne fetches just the id, then
            // loadSingle loads the full record, so columns the row leaves out keep their stored
            // values.
            file = helper.queryOne("id", new QFilter[] {new QFilter(NUMBER, "=", number),
                new QFilter("iscurrentversion", "=", "1")});
            if (file == null) {
                throw new KDBizException(ResManager.loadKDString("{0}“{1}”不存在。", "AdjFileBatchImportPlugin_1", PROJECT,
                    caption(captions, NUMBER), number));
            }
            file = helper.loadSingle(file.getPkValue());
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_ADJFILE);
        // Only code columns and date columns change the file; other columns are skipped.
        for (Map.Entry<String, String> cell : row.entrySet()) {
            String key = cell.getKey();
            if (key.endsWith(CODE_SUFFIX)) {
                // For org.number this gives org; the field must be a base-data property of the
                // file entity.
                String field = key.substring(0, key.length() - CODE_SUFFIX.length());
                String entity = ((BasedataProp) type.getProperty(field)).getBaseEntityId();
                // The relation also loads person and employee for the end of toFile, while other
                // references need only the id; usable.get gives null for a field with no
                // permission filter, including any field not in the map.
                DynamicObject record = new SWCDataServiceHelper(entity).queryOne(
                    "empposorgrel".equals(field) ? "id,person,employee" : "id",
                    new QFilter[] {new QFilter(NUMBER, "=", cell.getValue()), usable.get(field)});
                // A record that does not exist and one the user may not use give the same message.
                if (record == null) {
                    throw new KDBizException(ResManager.loadKDString("{0}“{1}”不存在或无权使用。", "AdjFileBatchImportPlugin_2",
                        PROJECT, caption(captions, key), cell.getValue()));
                }
                file.set(field, record);
            } else if (type.getProperty(key) instanceof DateProp) {
                file.set(key, parseDate(cell.getValue(), caption(captions, key)));
            }
        }
        // The relation comes from an empposorgrel.number column or, on an updated file, from the
        // stored value; person and employee are always overwritten from it.
        DynamicObject relation = file.getDynamicObject("empposorgrel");
        file.set("person", relation.get("person"));
        file.set("employee", relation.get("employee"));
        return file;
    }

    /**
     * The records the user may use, by file field: the same permissions as the template's reference
     * sheets (none: all).
     */
    private static Map<String, QFilter> usableFilters() {
        // Orgs where the user holds the add permission item; they also scope the country, scheme
        // and group filters.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28", APP_ID, ENTITY_ADJFILE, PERM_ITEM_ADD);
        // Admin orgs that the same permission item allows for assoadminorg; a null set leaves
        // assoadminorg without a filter.
        Set<Long> adminOrgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(APP_ID, ENTITY_ADJFILE, PERM_ITEM_ADD,
            "assoadminorg");
        // Passes the permission helper's base-data filter method as the IBaseDataService that the
        // workbook builder expects.
        IBaseDataService baseDataService = SWCPermissionServiceHelper::getBaseDataFilter;
        Map<String, QFilter> usable = new HashMap<>(8);
        // With permission for all orgs the filter is null; otherwise org must be one of the
        // permitted ids.
        usable.put("org", permOrgs.hasAllOrgPerm() ? null : new QFilter("id", "in", permOrgs.getHasPermOrgs()));
        usable.put("country", AdjFileSXSSFWorkbookBuilder.usableFilter(baseDataService, "bd_country", permOrgs));
        usable.put("stdscm", AdjFileSXSSFWorkbookBuilder.usableFilter(baseDataService, "hcdm_stdscm", permOrgs));
        usable.put("empgroup", AdjFileSXSSFWorkbookBuilder.usableFilter(baseDataService, "hbss_empgroup", permOrgs));
        usable.put("assoadminorg", adminOrgSet == null ? null : new QFilter("id", "in", adminOrgSet));
        return usable;
    }

    /**
     * Strict parse: with lenient off, 2024-02-30 fails, and the position check rejects trailing
     * text such as 2024-01-01x; both cases throw the format message.
     */
    private static Date parseDate(String text, String caption) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            throw new KDBizException(ResManager.loadKDString("{0}“{1}”不是{2}格式的日期。", "AdjFileBatchImportPlugin_6", PROJECT,
                caption, text, DATE_FORMAT));
        }
        return date;
    }

    /** The column's header without the required mark. */
    private static String caption(Map<String, String> captions, String key) {
        // For example, *编号 gives 编号; a key with no caption gives null.
        return StringUtils.removeStart(captions.get(key), "*");
    }
}
