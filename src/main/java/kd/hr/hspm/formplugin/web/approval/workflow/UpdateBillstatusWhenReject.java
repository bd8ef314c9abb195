/*
 * Marks an info-approval bill as rejected when the workflow calls this plugin. The bill is loaded
 * by its numeric business key. Unless it already has billstatus G, its billstatus, auditstatus and
 * rejectrecord are set and saved in one update.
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
 * 修改为驳回状态
 */
public class UpdateBillstatusWhenReject implements IWorkflowPlugin {

    private static final Log LOGGER = LogFactory.getLog(TransforAuditPlugin.class);

    /**
     * 员工个人信息变更记录表-辅助对象
     */
    private static final HRBaseServiceHelper INFOGROUPPAGEREG_HELPER = new HRBaseServiceHelper("hspm_infoapproval");

    @Override
    public void notify(AgentExecution execution) {
        LOGGER.info(MessageFormat.format("UpdateBillstatusWhenReject#notify_bill[{0}]", execution.getBusinessKey()));
        // Long.parseLong requires the business key to be the numeric bill id.
        DynamicObject bill = INFOGROUPPAGEREG_HELPER.queryOne(Long.parseLong(execution.getBusinessKey()));
        // 检查单据状态，如果已经是驳回状态，则不再执行
        if ("G".equals(bill.getString("billstatus"))) {
            LOGGER.info(MessageFormat.format("bill[{0}] it is already in target status ", execution.getBusinessKey()));
            return;
        }
        //更新为驳回状态 rejectrecord=true, billstatus=G, auditstatus=A
        bill.set("billstatus", "G");
        bill.set("auditstatus", "A");
        bill.set("rejectrecord", Boolean.TRUE);
        // The status check reads the stored value, so a second notify call for the same bill
        // writes nothing.
        INFOGROUPPAGEREG_HELPER.updateDataOne(bill);
    }
}
