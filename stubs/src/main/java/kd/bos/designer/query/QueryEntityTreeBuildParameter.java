/* Stand-in of the host platform, for running the module here. */
package kd.bos.designer.query;

import java.util.List;

import kd.bos.entity.MainEntityType;

/** What a query entity's field tree is built from: the entity type and the nodes. */
public class QueryEntityTreeBuildParameter {
    private final MainEntityType entityType;
    private final List<QueryEntityTreeNode> queryEntityList;
    private boolean includePKField;

    public QueryEntityTreeBuildParameter(MainEntityType entityType, List<QueryEntityTreeNode> queryEntityList) {
        this.entityType = entityType;
        this.queryEntityList = queryEntityList;
    }

    public List<QueryEntityTreeNode> getQueryEntityList() {
        return queryEntityList;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
