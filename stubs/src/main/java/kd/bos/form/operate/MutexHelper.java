/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

import host.Host;

/**
 * Locks on a record for an operation. By user: the run's locks are the host's (those other users
 * hold come from the run file's "locks"). By page: the locks other users hold are the run's "mutex"
 * rows ({"form", "pk", "op", "user"}); a page's own locks are kept until it releases them.
 */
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

    private static Host host;
    private static final List<Map<String, Object>> LOCKS = new ArrayList<>();

    private static List<Map<String, Object>> locks() {
        if (host != Host.current()) {
            host = Host.current();
            LOCKS.clear();
            LOCKS.addAll(host.store().rows("mutex"));
        }
        return LOCKS;
    }

    /** Takes the lock unless another page holds it; then errMsg says who does. */
    public static boolean require(IFormView view, String entityKey, String pkId, String operationKey, boolean isStrict, StringBuilder errMsg) {
        for (Map<String, Object> lock : locks()) {
            if (entityKey.equals(lock.get("form")) && pkId.equals(String.valueOf(lock.get("pk"))) && operationKey.equals(lock.get("op"))
                    && !view.getPageId().equals(lock.get("page"))) {
                errMsg.append("The record is locked by ").append(lock.get("user")).append(".");
                return false;
            }
        }
        locks().add(Map.of("form", entityKey, "pk", pkId, "op", operationKey, "page", view.getPageId()));
        host.log("mutex: " + view.getPageId() + " locks " + entityKey + " " + pkId + " " + operationKey);
        return true;
    }

    /** Releases every lock the page holds. */
    public static void release(IFormView view) {
        if (locks().removeIf(lock -> view.getPageId().equals(lock.get("page")))) {
            host.log("mutex: " + view.getPageId() + " releases its locks");
        }
    }
}
