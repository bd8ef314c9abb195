/* Stand-in of the host platform, for running the module here. */
package kd.bos.list.events;

/** A tree node was clicked: the list is to be filtered to it. */
public class BuildTreeListFilterEvent {
    private final Object nodeId;

    public BuildTreeListFilterEvent(Object nodeId) {
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
