/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.constants.org;

/** The entities of an org tree: the structure (adminorg, structlongnumber) and the orgs. */
public enum OrgTreeDynEnum {
    ADMIN_STRUCT("haos_adminstruct"), ADMIN_MAIN_ENTITY("haos_adminorghr");

    private final String dynEntity;

    OrgTreeDynEnum(String dynEntity) {
        this.dynEntity = dynEntity;
    }

    public String getDynEntity() {
        return dynEntity;
    }
}
