/*
 * Stand-in of the platform's cache of runtime entity types, read from the form metadata.
 */
package kd.bos.entity;

import host.Metadata;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return (MainEntityType) Metadata.type(number);
    }
}
