/* Stand-in of the host platform, for running the module here. */
package kd.sdk.hr.hpfs.business.perchg.bizentity;

/** The outcome of a personnel change: the change record it wrote. */
public class PerChgBizResult {
    private final Long recordId;

    public PerChgBizResult(Long recordId) {
        this.recordId = recordId;
    }

    public Long getRecordId() {
        return recordId;
    }
}
