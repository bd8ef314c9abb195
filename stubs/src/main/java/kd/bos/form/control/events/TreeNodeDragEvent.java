/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A node of a tree was dragged onto another node. */
public class TreeNodeDragEvent extends EventObject {
    private final Object nodeId;
    private final Object toParentId;

    public TreeNodeDragEvent(Object source, Object nodeId, Object toParentId) {
        super(source);
        this.nodeId = nodeId;
        this.toParentId = toParentId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Object getToParentId() {
        return toParentId;
    }
}
