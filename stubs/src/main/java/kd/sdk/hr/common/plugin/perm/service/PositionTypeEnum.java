/* Stand-in of the host platform, for running the module here. */
package kd.sdk.hr.common.plugin.perm.service;

/** How a position assignment is given: by standard position, position or job. */
public enum PositionTypeEnum {
    POSITIONTYPE_JOB("2");

    private final String value;

    PositionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
