/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.dao;

import kd.bos.metadata.form.FormMetadata;

import host.Metadata;

/** Reads metadata by id; in the stand-in a form's id is its number. */
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static String getNumberById(String id) {
        return id;
    }

    public static Object readMeta(String id, MetaCategory category) {
        return new FormMetadata(Metadata.entityOf(id));
    }
}
