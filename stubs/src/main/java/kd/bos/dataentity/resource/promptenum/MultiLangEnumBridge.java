/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.resource.promptenum;

/** A text with its resource id, shown in the user's language. */
public class MultiLangEnumBridge {
    private final String description;

    public MultiLangEnumBridge(String description, String resourceId, String project) {
        this.description = description;
    }

    public String loadKDString() {
        return description;
    }
}
