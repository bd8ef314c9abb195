/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

import host.Host;

/**
 * Locks on a record for an operation, held by a page. The locks other users hold are the run's
 * "mutex" rows ({"form", "pk", "op", "user"}); a page's own locks are kept until it releases them.
 */
public class MutexHelper {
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
