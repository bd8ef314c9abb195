/* Stand-in of the host platform, for running the module here. */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import java.util.List;

/** What an F7 tree extension gets: the clicked node and the orgs the tree gives for it. */
public class F7TreeExtParam {
    private final Long currentNodeId;
    private final List<Long> orgIds;

    public F7TreeExtParam(Long currentNodeId, List<Long> orgIds) {
        this.currentNodeId = currentNodeId;
        this.orgIds = orgIds;
    }

    public Long getCurrentNodeId() {
        return currentNodeId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }
}
