/* Stand-in of the host platform, for running the module here. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import host.Host;
import host.Store;

/**
 * Attachments of an attachment panel, bound to a form's record: rows of bos_attachment in the
 * run's store, each an attachment's own values (uid, name, url, size...) with formid, pkid and
 * attachkey.
 */
public class AttachmentServiceHelper {
    private static final String TABLE = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (Map<String, Object> row : Host.current().store().rows(TABLE)) {
            if (boundTo(row, formId, pkId) && Objects.equals(row.get("attachkey"), attachKey)) {
                Map<String, Object> attachment = new LinkedHashMap<>(row);
                attachment.keySet().removeAll(List.of("id", "formid", "pkid", "attachkey"));
                attachments.add(attachment);
            }
        }
        return attachments;
    }

    /** Binds the files to the record's panel; a file whose uid is bound there already stays as it is. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        Store store = Host.current().store();
        for (Map<String, Object> attachment : attachments) {
            if (getAttachments(formId, pkId, attachKey).stream().anyMatch(bound -> Objects.equals(String.valueOf(bound.get("uid")), String.valueOf(attachment.get("uid"))))) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", store.genLongId());
            row.put("formid", formId);
            row.put("pkid", String.valueOf(pkId));
            row.put("attachkey", attachKey);
            row.putAll(attachment);
            store.insert(TABLE, row);
        }
    }

    public static void remove(String formId, Object pkId, Object uid) {
        Store store = Host.current().store();
        for (Map<String, Object> row : store.rows(TABLE)) {
            if (boundTo(row, formId, pkId) && Objects.equals(String.valueOf(row.get("uid")), String.valueOf(uid))) {
                store.delete(TABLE, row.get("id"));
            }
        }
    }

    private static boolean boundTo(Map<String, Object> row, String formId, Object pkId) {
        return Objects.equals(row.get("formid"), formId) && Objects.equals(String.valueOf(row.get("pkid")), String.valueOf(pkId));
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean withUrl) {
        return getAttachments(formId, pkId, attachKey);
    }
}
