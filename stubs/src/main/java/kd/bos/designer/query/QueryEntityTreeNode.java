/* Stand-in of the host platform, for running the module here. */
package kd.bos.designer.query;

import java.util.List;

/** A node of a query entity's field tree: an entity or a field, with its number, name, alias and children. */
public class QueryEntityTreeNode {
    private String entityNumber;
    private String entityName;
    private String entityAlias;
    private List<QueryEntityTreeNode> childList;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public List<QueryEntityTreeNode> getChildList() {
        return childList;
    }

    public void setChildList(List<QueryEntityTreeNode> childList) {
        this.childList = childList;
    }
}
