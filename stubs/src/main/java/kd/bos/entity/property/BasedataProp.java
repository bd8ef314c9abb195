/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

/** A reference to a row of another entity, held as that row. */
public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
