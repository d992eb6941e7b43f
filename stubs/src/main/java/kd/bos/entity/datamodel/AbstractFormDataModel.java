/*
 * Stand-in of the platform's data model class of a form, which the host's model is; plugins cast to
 * it for beginInit and endInit.
 */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
