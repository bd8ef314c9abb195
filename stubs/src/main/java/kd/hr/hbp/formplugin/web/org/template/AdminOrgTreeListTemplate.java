/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.formplugin.web.org.template;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

import host.Host;

/**
 * A list with the admin-org tree beside it. The tree's nodes are the orgs of the structure entity
 * (rows: adminorg, structlongnumber, iscurrentversion); its root is the org with the shortest long
 * number. A node click filters the list through buildNodeClickFilter.
 */
public class AdminOrgTreeListTemplate extends AbstractTreeListPlugin {
    protected OrgTreeModel orgTreeModel;
    private QFilter nodeClickFilter;

    public AdminOrgTreeListTemplate(OrgTreeModel orgTreeModel) {
        this.orgTreeModel = orgTreeModel;
    }

    public OrgTreeModel getTreeModel() {
        return orgTreeModel;
    }

    /** The structure entity the tree is built on. */
    public String getEntityName() {
        return orgTreeModel.getStructEntity();
    }

    public void initializeTree(EventObject e) {
        Host.current().store().query(getEntityName(), new QFilter("iscurrentversion", "=", "1")).stream()
                .min(Comparator.comparing(row -> row.getString("structlongnumber").length()))
                .ifPresent(row -> orgTreeModel.setRoot(new TreeNode(null, String.valueOf(row.getLong("adminorg.id")), row.getString("adminorg.name"))));
    }

    public void treeNodeClick(TreeNodeEvent e) {
        orgTreeModel.setCurrentNodeId(e.getNodeId());
        nodeClickFilter = buildNodeClickFilter(new BuildTreeListFilterEvent(e.getNodeId()));
    }

    public void setFilter(SetFilterEvent e) {
        if (nodeClickFilter != null) {
            e.getQFilters().add(nodeClickFilter);
        }
    }

    /** The list rows of the clicked node's orgs. */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent filterEvent) {
        List<Long> orgIds = getAllOrgBoIdListFast();
        return orgIds == null ? null : new QFilter(getListPermProKey() + ".id", "in", orgIds);
    }

    /** The field of the list rows that holds their org. */
    protected String getListPermProKey() {
        return "adminorg";
    }

    /**
     * The clicked node's org and, when the tree takes in children, every org whose long number
     * starts with the node's; null before any click.
     */
    public List<Long> getAllOrgBoIdListFast() {
        Object nodeId = orgTreeModel.getCurrentNodeId();
        if (nodeId == null) {
            return null;
        }
        QFilter current = new QFilter("iscurrentversion", "=", "1");
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(Long.valueOf(nodeId.toString()));
        for (DynamicObject node : Host.current().store().query(getEntityName(), new QFilter("adminorg.id", "=", nodeId), current)) {
            if (orgTreeModel.isIncludeChild()) {
                for (DynamicObject child : Host.current().store().query(getEntityName(),
                        new QFilter("structlongnumber", "like", node.getString("structlongnumber") + "%"), current)) {
                    if (!orgIds.contains(child.getLong("adminorg.id"))) {
                        orgIds.add(child.getLong("adminorg.id"));
                    }
                }
            }
        }
        return orgIds;
    }

    /** The dialog that filters the tree's orgs. */
    public FormShowParameter showAdminOrgTreeFilterDialog() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_orgtreefilter");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
