/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** The hover tip of a drawn control. */
public class Tips {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setType(String type) {
        values.put("type", type);
    }

    public void setTitle(LocaleString title) {
        values.put("title", String.valueOf(title));
    }

    public void setContent(LocaleString content) {
        values.put("content", String.valueOf(content));
    }

    public void setShowIcon(boolean showIcon) {
        values.put("showIcon", showIcon);
    }

    public void setTriggerType(String triggerType) {
        values.put("triggerType", triggerType);
    }

    public void setPlace(String place) {
        values.put("place", place);
    }

    public Map<String, Object> toMap() {
        return values;
    }
}
