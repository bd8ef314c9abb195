/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** Top, right, bottom and left values, as set. */
public class Sides {
    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setTop(String top) {
        sides.put("top", top);
    }

    public void setRight(String right) {
        sides.put("right", right);
    }

    public void setBottom(String bottom) {
        sides.put("bottom", bottom);
    }

    public void setLeft(String left) {
        sides.put("left", left);
    }

    public Map<String, Object> toMap() {
        return sides;
    }
}
