/*
 * Stand-in of the platform's runtime metadata of an entity: its number.
 */
package kd.bos.metadata.entity;

public class EntityMetadata {

    private final String key;

    public EntityMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
