/*
 * Runs when the workflow reaches the audit node. It loads the info-approval bill whose id is the
 * execution's business key, sets billstatus to D and auditstatus to B, and saves the bill.
 */
package kd.hr.hspm.formplugin.web.approval.workflow;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 修改数据状态DB插件，进入审核节点后修改单据状态为审核中
 */
public class TransforAuditPlugin implements IWorkflowPlugin {
    private static final Log LOGGER = LogFactory.getLog(TransforAuditPlugin.class);

    /**
     * 员工个人信息变更记录表-辅助对象
     */
    private static final HRBaseServiceHelper INFOGROUPPAGEREG_HELPER = new HRBaseServiceHelper("hspm_infoapproval");

    @Override
    public void notify(AgentExecution execution) {
        LOGGER.info(MessageFormat.format("bill[{0}] goto audit node", execution.getBusinessKey()));
        // The business key must be a numeric bill id, because Long.parseLong throws on anything
        // else.
        DynamicObject bill = INFOGROUPPAGEREG_HELPER.queryOne(Long.parseLong(execution.getBusinessKey()));
        // 将状态改为审核中
        bill.set("billstatus", "D");
        // Both fields are set on the same object, so the single updateDataOne call persists them
        // together.
        bill.set("auditstatus", "B");
        INFOGROUPPAGEREG_HELPER.updateDataOne(bill);
    }
}
