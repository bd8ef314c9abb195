/* Stand-in of the host platform, for running the module here. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeEvent;

/** A list plug-in with a tree beside the list: the tree is built, then its nodes are clicked. */
public class AbstractTreeListPlugin extends AbstractListPlugin {
    public void initializeTree(EventObject e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }
}
