/*
 * Stand-in of the platform's metadata store: a metadata id is the form number here, and the runtime
 * metadata of an entity is read from its metadata file.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(id);
    }
}
