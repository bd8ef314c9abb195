/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

/** The query of one list page: entity, filters and order. */
public class QueryBuilder {
    private final String entityName;
    private final QFilter[] filters;
    private final String orderBy;

    public QueryBuilder(String entityName, QFilter[] filters, String orderBy) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public String getEntityName() {
        return entityName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
