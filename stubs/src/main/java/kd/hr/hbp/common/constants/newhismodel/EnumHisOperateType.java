/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.constants.newhismodel;

/** Operations of the history model. */
public enum EnumHisOperateType {
    NO_TIME_SAVE_VERSION("no_time_save_version");

    private final String type;

    EnumHisOperateType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
