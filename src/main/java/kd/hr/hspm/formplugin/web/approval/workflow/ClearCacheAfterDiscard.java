/*
 * When a workflow bill is discarded, this plugin looks the bill up by its bill number and reads
 * its person and creation time. It then deletes that person's row from the info-approval cache
 * entity. Both lookups go through the static helpers, and each early return leaves the cache
 * unchanged.
 */
package kd.hr.hspm.formplugin.web.approval.workflow;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 流程单据作废插件，清除人员的信息审批缓存
 */
public class ClearCacheAfterDiscard implements IWorkflowPlugin {

    /**
     * 员工个人信息变更记录表-辅助对象
     */
    private static final HRBaseServiceHelper INFOGROUPPAGEREG_HELPER = new HRBaseServiceHelper("hspm_infoapproval");
    /**
     * 信息审批缓存-辅助对象
     */
    private static final HRBaseServiceHelper CACHE_HELPER = new HRBaseServiceHelper("hspm_infoapprovalcache");

    private static final Log LOGGER = LogFactory.getLog(ClearCacheAfterDiscard.class);


    @Override
    public void notify(AgentExecution execution) {
        // The cast assumes the engine passes an ExecutionEntityImpl, because the bill number is
        // read from that class.
        String billNo = ((ExecutionEntityImpl) execution).getBillNo();
        LOGGER.info("billno_{}", billNo);
        // An empty bill number stops the call here, before any query runs.
        if (HRStringUtils.isEmpty(billNo)) {
            return;
        }
        QFilter qFilter = new QFilter("billno", "=", billNo);
        //按单据编号查询单据
        DynamicObject dynamicObject = INFOGROUPPAGEREG_HELPER.queryOriginalOne("id,person.id,createtime", qFilter);
        if (dynamicObject == null) {
            LOGGER.info("bill_is_null");
            //单据不存在直接return;
            return;
        }
        long person = dynamicObject.getLong("person.id");
        Date createTime = dynamicObject.getDate("createtime");
        QFilter personFilter = new QFilter("personid", "=", person);
        DynamicObject originalOne = CACHE_HELPER.queryOriginalOne("id", personFilter);
        // A row is deleted only when a cache row exists for the person and the bill's createtime
        // is earlier than now. Only the single row returned by the query is removed.
        if (originalOne != null && createTime.before(new Date())) {
            long id = originalOne.getLong("id");
            CACHE_HELPER.deleteOne(id);
        }
    }
}
