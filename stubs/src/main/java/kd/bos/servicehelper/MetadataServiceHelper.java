/* Stand-in of the host platform, for running the module here. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

import host.Metadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityId) {
        return Metadata.type(entityId);
    }
}
