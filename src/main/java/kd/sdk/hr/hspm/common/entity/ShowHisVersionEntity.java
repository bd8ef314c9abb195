/*
 * Describes how a list column maps to a versioned entity so a list can show the name valid on the
 * query date: which list fields hold the business object id, the name and optionally a parent id,
 * and which fields of the history entity match them. Two flags for main-entity fields are set
 * afterwards through chained setters.
 */
package kd.sdk.hr.hspm.common.entity;

/**
 * 列表按查询日期显示历史版本名称的字段配置
 */
public class ShowHisVersionEntity {

    /**
     * 历史版本所在的实体
     */
    private final String entityName;

    /**
     * 列表中业务对象 id（boid）的字段
     */
    private final String listBoidName;

    /**
     * 列表中显示名称的字段
     */
    private final String listFieldName;

    /**
     * 上级实体（如职级方案），没有时为 null
     */
    private String parentEntityName;

    /**
     * 列表中上级 id 的字段
     */
    private String listParentIdName;

    /**
     * 历史版本实体中业务对象 id 的字段
     */
    private String boidName = "boid";

    /**
     * 历史版本实体中上级 id 的字段
     */
    private String parentIdName;

    /**
     * 是否主实体字段
     */
    private boolean mainEntityField;

    /**
     * 主实体中的实际字段
     */
    private String realMainEntityFieldName;

    /**
     * Leaves every parent-related field null and keeps boidName at its default "boid", for
     * entities without a parent.
     */
    public ShowHisVersionEntity(String entityName, String listBoidName, String listFieldName) {
        this.entityName = entityName;
        this.listBoidName = listBoidName;
        this.listFieldName = listFieldName;
    }

    /**
     * boidName is overwritten unconditionally, so passing null here yields null rather than the
     * default "boid".
     */
    public ShowHisVersionEntity(String entityName, String listBoidName, String listFieldName, String parentEntityName,
                                String listParentIdName, String boidName, String parentIdName) {
        this(entityName, listBoidName, listFieldName);
        this.parentEntityName = parentEntityName;
        this.listParentIdName = listParentIdName;
        this.boidName = boidName;
        this.parentIdName = parentIdName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getListBoidName() {
        return listBoidName;
    }

    public String getListFieldName() {
        return listFieldName;
    }

    public String getParentEntityName() {
        return parentEntityName;
    }

    public String getListParentIdName() {
        return listParentIdName;
    }

    public String getBoidName() {
        return boidName;
    }

    public String getParentIdName() {
        return parentIdName;
    }

    public boolean isMainEntityField() {
        return mainEntityField;
    }

    /**
     * Returns this so calls chain, e.g. new ShowHisVersionEntity(a, b,
     * c).setMainEntityField(true).setRealMainEntityFieldName(d); mainEntityField is false until
     * set.
     */
    public ShowHisVersionEntity setMainEntityField(boolean mainEntityField) {
        this.mainEntityField = mainEntityField;
        return this;
    }

    public String getRealMainEntityFieldName() {
        return realMainEntityFieldName;
    }

    public ShowHisVersionEntity setRealMainEntityFieldName(String realMainEntityFieldName) {
        this.realMainEntityFieldName = realMainEntityFieldName;
        return this;
    }
}
