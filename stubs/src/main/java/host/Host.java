/* Stand-in of the host platform, for running the module here. */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * One run of the host: its store, its log, the current user with the permissions the user holds
 * (entries {"entity", "item", "orgs": [ids] or "all"}) and the dev parameters. The platform's
 * static services reach it here.
 */
public class Host {
    private static Host current = new Host();

    private final Store store = new Store();
    private final List<String> log = new ArrayList<>();
    private long userId;
    private boolean superUser;
    private long orgId;
    private JSONArray permissions = new JSONArray();
    private JSONObject parameters = new JSONObject();
    private JSONObject extensions = new JSONObject();
    private final Map<String, Long> locks = new LinkedHashMap<>();

    public static Host current() {
        return current;
    }

    public static Host start() {
        current = new Host();
        return current;
    }

    public Store store() {
        return store;
    }

    public long userId() {
        return userId;
    }

    public long orgId() {
        return orgId;
    }

    public boolean superUser() {
        return superUser;
    }

    public JSONArray permissions() {
        return permissions;
    }

    public JSONObject parameters() {
        return parameters;
    }

    /** The run's user ({"id", "superUser", "orgId"}), permissions and parameters; each may be absent. */
    public void setUp(JSONObject user, JSONArray permissions, JSONObject parameters) {
        if (user != null) {
            userId = user.getLongValue("id");
            superUser = user.getBooleanValue("superUser");
            orgId = user.getLongValue("orgId");
        }
        this.permissions = permissions != null ? permissions : this.permissions;
        this.parameters = parameters != null ? parameters : this.parameters;
    }

    /** The class names registered for an extension interface (the run file's "extensions"). */
    public List<Object> extensions(String extensionInterface) {
        JSONArray registered = extensions.getJSONArray(extensionInterface);
        return registered != null ? registered : List.of();
    }

    public void setExtensions(JSONObject extensions) {
        this.extensions = extensions != null ? extensions : this.extensions;
    }

    /** The data locks held: "entity/pk/operation" to the user who holds it. */
    public Map<String, Long> locks() {
        return locks;
    }

    /** The orgs of the user's grants of the item on the entity; null when one grant says "all". */
    public List<Long> grantedOrgs(long user, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (Object granted : user == userId ? permissions : List.of()) {
            JSONObject perm = (JSONObject) granted;
            if (entityNum.equals(perm.getString("entity")) && permItemId.equals(perm.getString("item"))) {
                if ("all".equals(perm.get("orgs"))) {
                    return null;
                }
                perm.getJSONArray("orgs").forEach(org -> orgs.add(((Number) org).longValue()));
            }
        }
        return orgs;
    }

    public void log(String line) {
        log.add(line);
    }

    public List<String> logLines() {
        return log;
    }
}
