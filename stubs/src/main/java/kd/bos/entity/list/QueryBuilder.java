/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

import host.Metadata;

/** The query of one list page: entity, selected fields, filters and order. */
public class QueryBuilder {
    private final String entityName;
    private final QFilter[] filters;
    private final String orderBy;
    private final String selectFields;

    public QueryBuilder(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public String getEntityName() {
        return entityName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public String getSelectFields() {
        return selectFields;
    }

    /** The type of the rows a page holds: the entity's. */
    public DynamicObjectType getReturnEntityType() {
        return Metadata.type(entityName);
    }

    public String getOrderBy() {
        return orderBy;
    }
}
