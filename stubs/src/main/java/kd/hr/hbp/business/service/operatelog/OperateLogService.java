/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.service.operatelog;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/** The operation log: one line per operation, in the run's log. */
public class OperateLogService {
    public static void commonWriteLog(String appId, String entityId, String operateKey, MultiLangEnumBridge operateName,
            MultiLangEnumBridge description, String[] params) {
        host.Host.current().log("OPERATION " + entityId + " " + operateKey + " " + operateName.loadKDString()
                + ": " + description.loadKDString());
    }
}
