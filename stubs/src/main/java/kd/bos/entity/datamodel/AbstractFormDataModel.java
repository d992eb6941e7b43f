/*
 * Stand-in of the platform's form data model base: the data model, plus creating entry rows from a
 * table of values in one go.
 */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Appends one entry row for each row of the setter, its fields taking the row's values. */
    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
