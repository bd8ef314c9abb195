/*
 * Backs the revise page of a person info group. getHisVersions loads one person's or employee's
 * versions in an entity, sorted by effective start date. customControlInitData turns those
 * versions into the list sent to the history version control. The other customControl methods send
 * typed messages (newbo, cancelnewbo, changeselect) to the same control. openDetailEditRevise and
 * openDetailViewRevise show the revise bill inside the revise_info container. Both fields are
 * fixed at construction: hisModel decides whether every version or only current ones are read, and
 * entityName is the fallback entity when the page parameters name none.
 */
package kd.hr.hspm.business.revise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.CustomControl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 人员信息修订服务：查询信息组的历史版本，打开修订明细页面，给历史版本控件下发数据
 */
public class PersonReviseService {

    /**
     * 修订页面的历史版本控件
     */
    private static final String CUSTOM_CONTROL = "customcontrolap";

    /**
     * 修订页面中放修订明细页面的容器
     */
    private static final String REVISE_INFO = "revise_info";

    /**
     * 是否历史模型：是时查询业务对象的全部版本，否时只查询当前版本
     */
    private final boolean hisModel;

    /**
     * 信息组的业务实体编码
     */
    private final String entityName;

    public PersonReviseService() {
        // Reads current versions only and has no fallback entity.
        this(false, null);
    }

    public PersonReviseService(boolean hisModel, String entityName) {
        this.hisModel = hisModel;
        this.entityName = entityName;
    }

    /**
     * 人员在信息组下的历史版本：有员工字段的实体按员工查询，否则按人员查询
     *
     * @param entityName     业务实体编码
     * @param employeeId     员工 id
     * @param ermanFileId    档案 id
     * @param personId       人员 id
     * @param includeDeleted 是否包含已删除（数据状态 -2）的版本
     * @param loadAll        是否取全部字段；否时只取 id、boid、生效日期、失效日期和数据状态
     * @param desc           是否按生效日期倒序
     */
    public DynamicObject[] getHisVersions(String entityName, Long employeeId, Long ermanFileId, Long personId,
                                          boolean includeDeleted, boolean loadAll, boolean desc) {
        // Filters by employee only when an employee id is given and the entity has an employee
        // property; otherwise it filters by person id.
        boolean byEmployee = employeeId != null
                && MetadataServiceHelper.getDataEntityType(entityName).getProperties().containsKey("employee");
        QFilter filter = byEmployee ? new QFilter("employee.id", "=", employeeId) : new QFilter("person.id", "=", personId);
        // Deleted versions, with datastatus "-2", are excluded unless includeDeleted is set.
        if (!includeDeleted) {
            filter.and(new QFilter("datastatus", "<>", "-2"));
        }
        if (!hisModel) {
            filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter[] filters = new QFilter[]{filter};
        // loadAll selects every field ("*"); otherwise only the five summary fields are read.
        // Copying into a new list allows sorting.
        List<DynamicObject> versions = new ArrayList<>(loadAll ? Arrays.asList(helper.query("*", filters))
                : helper.queryOriginalCollection("id,boid,bsed,bsled,datastatus", filters));
        // Ascending puts versions without a start date first. For start dates A before B plus one
        // missing, ascending gives missing, A, B and descending gives B, A, missing.
        Comparator<DynamicObject> byBsed = Comparator.comparing(version -> version.getDate("bsed"),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        versions.sort(desc ? byBsed.reversed() : byBsed);
        return versions.toArray(new DynamicObject[0]);
    }

    /**
     * 按页面参数（entityname、employeeid、ermanfileid、personid）查询未删除的历史版本
     *
     * @param customParams 页面参数
     */
    public DynamicObject[] getHisVersions(Map<String, Object> customParams) {
        // An entityname parameter overrides the constructor's entity. The three id parameters must
        // be Long or null, since any other type makes the cast throw ClassCastException.
        String name = customParams.get("entityname") != null ? (String) customParams.get("entityname") : entityName;
        // Always summary fields, deleted versions excluded, newest first.
        return getHisVersions(name, (Long) customParams.get("employeeid"), (Long) customParams.get("ermanfileid"),
                (Long) customParams.get("personid"), false, false, true);
    }

    /**
     * 给历史版本控件下发版本列表及选中的业务对象和版本
     *
     * @param hisVersions   历史版本
     * @param selectedBoId  选中的业务对象 id
     * @param selectedHisId 选中的版本 id
     * @param type          下发类型
     * @param view          修订页面
     */
    public void customControlInitData(DynamicObject[] hisVersions, String selectedBoId, String selectedHisId, String type, IFormView view) {
        // Each version is reduced to id, boid, both dates as yyyy-MM-dd, and datastatus, all of
        // which the summary query selects.
        List<Map<String, Object>> list = new ArrayList<>(hisVersions.length);
        for (DynamicObject version : hisVersions) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", version.getLong("id"));
            item.put("boid", version.getLong("boid"));
            item.put("bsed", HRDateTimeUtils.format(version.getDate("bsed"), "yyyy-MM-dd"));
            item.put("bsled", HRDateTimeUtils.format(version.getDate("bsled"), "yyyy-MM-dd"));
            item.put("datastatus", version.getString("datastatus"));
            list.add(item);
        }
        // Every message starts with its type key, followed by the message's own keys.
        Map<String, Object> data = controlData(type);
        data.put("selectedBoId", selectedBoId);
        data.put("selectedHisId", selectedHisId);
        data.put("list", list);
        setControlData(view, data);
    }

    /**
     * 历史版本控件中加一个“新增信息组”的节点
     *
     * @param view      修订页面
     * @param groupName 信息组名称
     */
    public void customControlNewBo(IFormView view, String groupName) {
        Map<String, Object> data = controlData("newbo");
        // The label formats the localized add pattern with the group name.
        data.put("name", String.format(ResManager.loadKDString("新增%s", "PersonReviseService_0", "hr-hspm-business"), groupName));
        setControlData(view, data);
    }

    /**
     * 历史版本控件去掉“新增信息组”的节点
     *
     * @param view 修订页面
     */
    public void customControlCancelNewBo(IFormView view) {
        setControlData(view, controlData("cancelnewbo"));
    }

    /**
     * 历史版本控件选中版本；为空时保持原选中
     *
     * @param hisId 版本 id
     * @param view  修订页面
     */
    public void customControlChangeSelect(String hisId, IFormView view) {
        Map<String, Object> data = controlData("changeselect");
        // A null hisId is passed through as is.
        data.put("selectedHisId", hisId);
        setControlData(view, data);
    }

    /**
     * 在修订页面中以新增状态打开修订明细页面
     *
     * @param id               预先生成的 id
     * @param reviseEntityName 修订实体编码
     * @param view             修订页面
     * @param customParams     页面参数
     */
    public void openDetailEditRevise(String id, String reviseEntityName, IFormView view, Map<String, Object> customParams) {
        // Long.valueOf throws NumberFormatException when the id is not numeric.
        openDetail(Long.valueOf(id), reviseEntityName, view, customParams, OperationStatus.ADDNEW);
    }

    /**
     * 在修订页面中以查看状态打开版本的修订明细页面
     *
     * @param hisId            版本 id
     * @param reviseEntityName 修订实体编码
     * @param view             修订页面
     * @param customParams     页面参数
     */
    public void openDetailViewRevise(String hisId, String reviseEntityName, IFormView view, Map<String, Object> customParams) {
        openDetail(Long.valueOf(hisId), reviseEntityName, view, customParams, OperationStatus.VIEW);
    }

    private void openDetail(Long id, String reviseEntityName, IFormView view, Map<String, Object> customParams, OperationStatus status) {
        BillShowParameter showParameter = new BillShowParameter();
        // Shown inside the revise_info container of the current page; the status decides between
        // add and view.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(REVISE_INFO);
        showParameter.setFormId(reviseEntityName);
        showParameter.setCustomParams(customParams);
        showParameter.setPkId(id);
        showParameter.setStatus(status);
        view.showForm(showParameter);
    }

    private static Map<String, Object> controlData(String type) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", type);
        return data;
    }

    private static void setControlData(IFormView view, Map<String, Object> data) {
        // Looked up on each call, and the whole message map is handed to the control.
        CustomControl control = view.getControl(CUSTOM_CONTROL);
        control.setData(data);
    }
}
