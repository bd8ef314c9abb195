/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.list;

/** An entity a query entity joins, under its alias; in the stand-in the alias is the entity's number. */
public class JoinEntity {
    private final String alias;
    private final String displayName;

    public JoinEntity(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public String getEntityName() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }
}
