/*
 * After approval is granted, this plugin loads the info-approval bill by its numeric business key.
 * It clears every row of the bill's entryentity collection and saves the bill with one update.
 */
package kd.hr.hspm.formplugin.web.approval.workflow;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 修改数据插件，审核通过后重置分录的状态和原因
 */
public class UpdateDataAfterAgreeAuditPlugin implements IWorkflowPlugin {

    /**
     * 员工个人信息变更记录表-辅助对象
     */
    private static final HRBaseServiceHelper INFOGROUPPAGEREG_HELPER = new HRBaseServiceHelper("hspm_infoapproval");

    private static final Log LOGGER = LogFactory.getLog(UpdateDataAfterAgreeAuditPlugin.class);

    @Override
    public void notify(AgentExecution execution) {
        LOGGER.info(MessageFormat.format("bill[{0}] goto audit node", execution.getBusinessKey()));
        DynamicObject bill = INFOGROUPPAGEREG_HELPER.queryOne(Long.parseLong(execution.getBusinessKey()));
        DynamicObjectCollection collection = bill.getDynamicObjectCollection("entryentity");
        // Rows are changed in memory only. An empty collection still leads to an update of the
        // unchanged bill.
        for (DynamicObject dynamicObject : collection) {
            // 将分录状态置为否，原因置为空。
            dynamicObject.set("status", false);
            dynamicObject.set("reason", null);
        }
        // Saving the parent bill is what persists the entry changes, so this call must come after
        // the loop.
        INFOGROUPPAGEREG_HELPER.updateDataOne(bill);
    }
}
