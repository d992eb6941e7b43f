/*
 * Stand-in of the platform's entry type: the type of the rows of an entry.
 */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
