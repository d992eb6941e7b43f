/*
 * Stand-in of the platform's entity type interface: an entity type knows its name.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
