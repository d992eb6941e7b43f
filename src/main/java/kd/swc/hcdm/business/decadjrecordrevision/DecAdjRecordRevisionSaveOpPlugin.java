package kd.swc.hcdm.business.decadjrecordrevision;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪记录修订保存（修订页面的 donothing_save 操作插件）
 * Writes the rows of the revision form as salary records: in revise mode (option variable type =
 * "revise") each row's record (the row's id) takes the row's "_r" fields, in add-new mode each row
 * becomes a new record, current and usable unless the row says otherwise. The person data of the record (hcdm_decadjrelperson)
 * takes the row's "_p" fields. Each revised record gets a revision record (hcdm_revisionrecord) with its
 * values before the revision and, in its entry, after it.
 */
public class DecAdjRecordRevisionSaveOpPlugin extends AbstractOperationServicePlugIn {

    private static final String ENTRY_REVISION = "revisionentry";

    private static final String SUFFIX_RECORD = "_r";

    private static final String SUFFIX_PERSON = "_p";

    private static final String ENTITY_REVISION_RECORD = "hcdm_revisionrecord";

    /** The record's fields that a revision record keeps before and (with the suffix "after") after. */
    private static final String[] REVISION_FIELDS = {"standarditem", "salaryadjrsn", "salarystd", "calctype", "salargrel",
        "amountstdrange"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean revise = "revise".equals(getOption().getVariableValue("type"));
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper(DecAdjRecordRevisionHelper.ENTITY_RECORD);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper(DecAdjRecordRevisionHelper.ENTITY_REL_PERSON);
        SWCDataServiceHelper revisionRecordHelper = new SWCDataServiceHelper(ENTITY_REVISION_RECORD);
        for (DynamicObject revision : e.getDataEntities()) {
            for (DynamicObject row : revision.getDynamicObjectCollection(ENTRY_REVISION)) {
                DynamicObject record = revise ? recordHelper.queryOne(row.get("id")) : null;
                DynamicObject revisionRecord = null;
                if (record == null) {
                    record = recordHelper.generateEmptyDynamicObject();
                } else {
                    revisionRecord = revisionRecordHelper.generateEmptyDynamicObject();
                    revisionRecord.set("salaryadjfile", record.get("salaryadjfile"));
                    for (String field : REVISION_FIELDS) {
                        revisionRecord.set(field, record.get(field));
                    }
                }
                copyFields(row, SUFFIX_RECORD, record);
                if (record.get("datastatus") == null) {
                    record.set("datastatus", "1");
                }
                if (record.get("enable") == null) {
                    record.set("enable", "1");
                }
                Object recordId = recordHelper.saveOne(record);
                if (revisionRecord != null) {
                    DynamicObject after = revisionRecord.getDynamicObjectCollection("entryentity").addNew();
                    for (String field : REVISION_FIELDS) {
                        after.set(field + "after", record.get(field));
                    }
                    revisionRecordHelper.saveOne(revisionRecord);
                }
                DynamicObject person = personHelper.queryOne("id", new QFilter[] {new QFilter("salaryadjrecord", "=", recordId)});
                person = person == null ? null : personHelper.queryOne(person.get("id"));
                if (person == null) {
                    person = personHelper.generateEmptyDynamicObject();
                    person.set("salaryadjrecord", recordId);
                }
                copyFields(row, SUFFIX_PERSON, person);
                personHelper.saveOne(person);
            }
        }
    }

    /**
     * The row's fields with the suffix go to the target's fields of the same name without it, where
     * the target has such a field.
     */
    private static void copyFields(DynamicObject row, String suffix, DynamicObject target) {
        DynamicObjectType targetType = target.getDynamicObjectType();
        for (DynamicProperty property : row.getDynamicObjectType().getProperties()) {
            String key = property.getName();
            if (key.endsWith(suffix)) {
                String targetKey = DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(key, suffix);
                if (targetType.getProperty(targetKey) != null) {
                    target.set(targetKey, row.get(key));
                }
            }
        }
    }
}
