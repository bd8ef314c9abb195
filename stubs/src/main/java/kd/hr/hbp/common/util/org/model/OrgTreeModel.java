/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util.org.model;

import kd.bos.entity.tree.TreeNode;

/** An org tree over a structure entity: its root, the clicked node and how nodes take in their children. */
public class OrgTreeModel {
    private final String structEntity;
    private final String mainEntity;
    private final Boolean containDisabled;
    private boolean includeChild;
    private boolean hisTree;
    private TreeNode root;
    private Object currentNodeId;

    public OrgTreeModel(String structEntity, String mainEntity, Boolean containDisabled, Boolean includeChild, boolean hisTree) {
        this.structEntity = structEntity;
        this.mainEntity = mainEntity;
        this.containDisabled = containDisabled;
        this.includeChild = Boolean.TRUE.equals(includeChild);
        this.hisTree = hisTree;
    }

    public String getStructEntity() {
        return structEntity;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public boolean isIncludeChild() {
        return includeChild;
    }

    public void setIncludeChild(boolean includeChild) {
        this.includeChild = includeChild;
    }

    public boolean isHisTree() {
        return hisTree;
    }

    public void setHisTree(boolean hisTree) {
        this.hisTree = hisTree;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
