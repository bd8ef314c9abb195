/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity;

import host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        return Metadata.type(entityId);
    }
}
