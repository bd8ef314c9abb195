/*
 * Query parameters for card data: filters, selected fields, entity, sort order, and whether the
 * results go into the card's list. The first four can be set through the constructors or the
 * setters.
 */
package kd.sdk.hr.hspm.common.vo;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 卡片数据的查询参数：过滤条件、字段、实体、排序，以及结果是否放入卡片数据
 */
public class QueryDbVo {

    private QFilter[] filters;

    private List<String> fields;

    private String entityId;

    private String orderBy;

    /**
     * Starts as TRUE, and there is no setter, so every instance reports true.
     */
    private Boolean setToList = Boolean.TRUE;

    /**
     * Leaves filters, fields, entity and sort order null, to be filled in through the setters
     * before use.
     */
    public QueryDbVo() {
    }

    public QueryDbVo(QFilter[] filters, List<String> fields, String entityId) {
        this.filters = filters;
        this.fields = fields;
        this.entityId = entityId;
    }

    public QueryDbVo(QFilter[] filters, List<String> fields, String entityId, String orderBy) {
        // Delegates to the three-argument constructor, then adds the sort order.
        this(filters, fields, entityId);
        this.orderBy = orderBy;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Boolean getSetToList() {
        return setToList;
    }
}
