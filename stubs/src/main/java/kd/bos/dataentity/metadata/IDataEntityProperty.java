/*
 * Stand-in of the platform's entity property: a property knows its name.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
