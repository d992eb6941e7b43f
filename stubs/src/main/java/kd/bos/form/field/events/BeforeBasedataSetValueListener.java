/*
 * Stand-in of the platform's listener before a picked base-data value is set into its field.
 */
package kd.bos.form.field.events;

public interface BeforeBasedataSetValueListener {

    void beforeBasedataSetValue(BeforeBasedataSetValueEvent evt);
}
