/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.enums.query;

public enum EnumQueryEntityDatasourceType {
    KSQL("KSQL"), ES("ES"), ALGO("ALGO");

    private final String type;

    EnumQueryEntityDatasourceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
