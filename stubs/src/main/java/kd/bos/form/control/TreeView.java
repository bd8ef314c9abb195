/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;

/**
 * A tree: the nodes added, the checked node ids (what a plug-in checks or unchecks shows at once),
 * and the node shown and focused.
 */
public class TreeView extends Control {
    private final List<TreeNodeCheckListener> treeNodeCheckListeners = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        treeNodeCheckListeners.add(listener);
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return treeNodeCheckListeners;
    }

    public void addNode(TreeNode node) {
        index(node);
        state().put("root", node);
        state().put("checked", treeState.checkedNodeIds);
    }

    private void index(TreeNode node) {
        nodes.put(node.getId(), node);
        for (TreeNode child : node.getChildren() == null ? List.<TreeNode>of() : node.getChildren()) {
            index(child);
        }
    }

    public void checkNodes(List<TreeNode> checkNodes) {
        checkNodes.forEach(node -> check(node.getId()));
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.checkedNodeIds.removeAll(nodeIds);
    }

    private void check(String nodeId) {
        if (!treeState.checkedNodeIds.contains(nodeId)) {
            treeState.checkedNodeIds.add(nodeId);
        }
    }

    /** A user's check: the node with all below it; an uncheck also takes off the nodes above it. */
    public void userCheck(String nodeId, boolean checked) {
        TreeNode node = nodes.get(nodeId);
        List<String> below = new ArrayList<>();
        collect(node, below);
        if (checked) {
            below.forEach(this::check);
            return;
        }
        treeState.checkedNodeIds.removeAll(below);
        for (TreeNode parent = nodes.get(node.getParentid()); parent != null; parent = nodes.get(parent.getParentid())) {
            treeState.checkedNodeIds.remove(parent.getId());
        }
    }

    private void collect(TreeNode node, List<String> ids) {
        ids.add(node.getId());
        for (TreeNode child : node.getChildren() == null ? List.<TreeNode>of() : node.getChildren()) {
            collect(child, ids);
        }
    }

    private final List<kd.bos.form.control.events.TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.TreeNodeDragListener> treeNodeDragListeners = new ArrayList<>();

    public void addTreeNodeClickListener(kd.bos.form.control.events.TreeNodeClickListener listener) {
        if (!treeNodeClickListeners.contains(listener)) {
            treeNodeClickListeners.add(listener);
        }
    }

    public void addTreeNodeDragListener(kd.bos.form.control.events.TreeNodeDragListener listener) {
        treeNodeDragListeners.add(listener);
    }

    /** A click on the node: it becomes the focused and selected node, and the listeners are told. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focus(nodes.get(nodeId) != null ? nodes.get(nodeId) : new TreeNode(parentId, nodeId, ""));
        kd.bos.form.control.events.TreeNodeEvent event = new kd.bos.form.control.events.TreeNodeEvent(this, nodeId);
        new ArrayList<>(treeNodeClickListeners).forEach(listener -> listener.treeNodeClick(event));
    }

    /** The id of the first node whose text starts with the given text (the runner's way to name a node drawn with a generated id). */
    public String nodeIdOf(String text) {
        return nodes.values().stream().filter(node -> node.getText() != null && node.getText().startsWith(text)).map(TreeNode::getId)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no tree node " + text));
    }

    /** A user drags the node onto another node. */
    public void treeNodeDrag(String nodeId, String toParentId) {
        kd.bos.form.control.events.TreeNodeDragEvent event = new kd.bos.form.control.events.TreeNodeDragEvent(this, nodeId, toParentId);
        treeNodeDragListeners.forEach(listener -> listener.treeNodeDragged(event));
    }

    public void deleteAllNodes() {
        nodes.clear();
        state().remove("root");
    }

    public void setRootVisible(boolean visible) {
        state().put("rootVisible", visible);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void showNode(String nodeId) {
        state().put("shown", nodeId);
    }

    public void focusNode(TreeNode node) {
        state().put("focused", node.getId());
        treeState.focus(nodes.get(node.getId()) != null ? nodes.get(node.getId()) : node);
    }

    /** The ids of the checked nodes, in the order they were checked. */
    public static class TreeState {
        private final List<String> checkedNodeIds = new ArrayList<>();
        private Map<String, Object> focusNode;

        private void focus(TreeNode node) {
            focusNode = new LinkedHashMap<>();
            focusNode.put("id", node.getId());
            focusNode.put("parentid", node.getParentid());
            focusNode.put("text", node.getText());
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        /** The focused node as the client sends it: id, parentid, text. */
        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public List<String> getSelectedNodeId() {
            return focusNode == null ? new ArrayList<>() : new ArrayList<>(List.of((String) focusNode.get("id")));
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
