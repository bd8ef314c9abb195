/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control.events;

public interface TreeNodeDragListener {
    default void treeNodeDragged(TreeNodeDragEvent evt) {
    }
}
