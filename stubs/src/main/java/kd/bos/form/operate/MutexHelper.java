/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.operate;

import java.util.Map;

import host.Host;

/** Locks a row for an operation, so that one user at a time runs it; the run's locks are the host's. */
public class MutexHelper {
    /** Takes the lock for the current user; false, with the reason in errMsg, when another user holds it. */
    public static boolean require(String entityKey, Object pkId, String operationKey, boolean isStrict, StringBuilder errMsg) {
        Map<String, Long> locks = Host.current().locks();
        String key = entityKey + "/" + pkId + "/" + operationKey;
        Long holder = locks.get(key);
        if (holder != null && holder != Host.current().userId()) {
            errMsg.append("数据已被用户").append(holder).append("锁定，请稍后再试。");
            return false;
        }
        locks.put(key, Host.current().userId());
        return true;
    }

    public static void release(String entityKey, String operationKey, String pkId) {
        Host.current().locks().remove(entityKey + "/" + pkId + "/" + operationKey);
    }
}
