/* Stand-in of the host platform, for running the module here. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import host.Host;

/**
 * The positions of system users: rows of bos_userposition (user, dpt, position, superior), one
 * entry row each, grouped per user as the platform gives them.
 */
public class UserServiceHelper {
    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        List<Map<String, Object>> positions = new ArrayList<>();
        if (!host.Metadata.has("bos_userposition")) {
            return positions;
        }
        for (Long userId : userIds) {
            List<Map<String, Object>> entries = new ArrayList<>();
            for (DynamicObject row : Host.current().store().query("bos_userposition", new QFilter("user", "=", userId))) {
                entries.add(Host.current().store().toRow(row));
            }
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("id", userId);
            user.put("entryentity", entries);
            positions.add(user);
        }
        return positions;
    }
}
