/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.model;

/** A permitted admin org: its id, whether its sub-orgs count too, and its structure long number. */
public class OrgSubInfo {
    private final Long orgId;
    private final boolean containsSub;
    private final String longStructNumber;

    public OrgSubInfo(Long orgId, boolean containsSub, String longStructNumber) {
        this.orgId = orgId;
        this.containsSub = containsSub;
        this.longStructNumber = longStructNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }
}
