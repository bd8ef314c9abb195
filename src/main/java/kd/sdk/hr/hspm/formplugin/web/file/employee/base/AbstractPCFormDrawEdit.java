/*
 * Base class for PC employee-file edit forms. It builds on the mobile draw form to draw fields,
 * load data and save. Subclasses supply the page entity and the person-model key through
 * getPageParams, and can veto a save through validInputParams. beforeBindData records the show
 * parameter's status as cus_status, and getGroupAp later reads that value, so the status must be
 * recorded before the groups are drawn. On the save button, the form saves across entities, or
 * adds or updates the page entity by pkid, and then closes.
 */
package kd.sdk.hr.hspm.formplugin.web.file.employee.base;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.formplugin.web.mobile.absbase.AbstractMobileFormDrawEdit;
import kd.hr.hspm.formplugin.web.schedule.utils.TemplateEditUtils;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;

/**
 * PC 员工档案绘制表单基类：沿用绘制表单的字段绘制、取数、新增、修改与跨实体保存，
 * 页面由 getPageParams 的 PAGE_ID（实体）与 TYPE_CONSTANT（人员模型主键，按人取数）确定，
 * 按显示参数的状态加载记录，保存前经 validInputParams 校验。
 */
public class AbstractPCFormDrawEdit extends AbstractMobileFormDrawEdit {

    /**
     * 页面参数：页面对应的实体
     */
    public static final String PAGE_ID = "pageid";

    /**
     * 页面参数：按人员模型（person、employee...）取数时的主键
     */
    public static final String TYPE_CONSTANT = "typeconstant";

    /**
     * 已保存，关闭时不再提示
     */
    protected static final String IS_NOT_ALLOWED_EXE = "isNotAllowedExe";

    /**
     * 子类重写，给出 PAGE_ID 与 TYPE_CONSTANT
     */
    protected Map<String, String> getPageParams() {
        // By default PAGE_ID is absent, so beforeBindData loads nothing and a save passes a null
        // page id.
        return new HashMap<>(4);
    }

    /**
     * 保存前的业务校验，返回 false 时不保存
     */
    protected boolean validInputParams() {
        // Returning false stops the save before the page cache flag is written.
        return true;
    }

    /**
     * 按显示参数的状态加载页面实体的记录
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        this.getView().setStatus(status);
        // Maps ADDNEW to cus_addnew and EDIT to cus_edit. Every other status, VIEW included,
        // becomes cus_view.
        formShowParameter.setCustomParam("cus_status", OperationStatus.ADDNEW.equals(status) ? "cus_addnew"
                : OperationStatus.EDIT.equals(status) ? "cus_edit" : "cus_view");
        Map<String, String> pageParams = getPageParams();
        String pageId = pageParams.get(PAGE_ID);
        String type = pageParams.get(TYPE_CONSTANT);
        // Loads existing data only when a page entity is set, the form is not adding a new record,
        // and either a person-model key is given or pkid is non-empty.
        if (pageId != null && !OperationStatus.ADDNEW.equals(status)
                && (type != null || HRStringUtils.isNotEmpty((String) formShowParameter.getCustomParam("pkid")))) {
            setValueFromDb(formShowParameter, pageId, type);
        }
        // Clears the changed flag so that filling the form from the database does not count as a
        // user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * PC 的字段容器
     */
    @Override
    protected FlexPanelAp getGroupAp(List<DrawFormFieldDto> drawList, String name, String number, long index,
                                     Long dataid, DynamicObject[] dyArray) {
        String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
        // In add mode the data id is forced to 0, so the container is drawn with no existing
        // record behind it.
        FlexPanelAp groupAp = fieldContainerViewService.redrawAdconApPCEdit(dyArray, this.getView(), drawList,
                "containerFlex_" + index, name, "perroot", "cus_addnew".equals(status) ? 0L : dataid, number, status);
        // 分组之间留出下边距
        AttacheHandlerService.getInstance().setMargin(groupAp, null, null, "16px", null);
        return groupAp;
    }

    /**
     * 保存：校验后跨实体保存，或按 pkid 新增、修改页面实体
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Only the save button gets past this point, and only when validation passes.
        if (!BTN_SAVE.equals(source.getKey()) || !validInputParams()) {
            return;
        }
        // Written before saving, so a later close does not prompt about unsaved changes.
        this.getView().getPageCache().put(IS_NOT_ALLOWED_EXE, "1");
        String pageId = getPageParams().get(PAGE_ID);
        // A non-empty across_entity entry in diffMap takes precedence over the single-entity add
        // or update.
        if (HRStringUtils.isNotEmpty((String) diffMap.get("across_entity"))) {
            acrossEntitySaveOrUpdate();
            return;
        }
        String pkId = (String) this.getView().getFormShowParameter().getCustomParam("pkid");
        // An empty pkid means a new record, saved under id "0". Otherwise the existing record is
        // updated.
        Map<String, Object> resultMap = HRStringUtils.isEmpty(pkId)
                ? addAttachData("0", pageId, this.getView(), this.getModel().getDataEntity(), false)
                : updateAttachData(pageId, this.getView(), false, null);
        closeView(this.getView(), resultMap, this.getView().getParentView());
    }

    /**
     * PC 的字段编辑控件（日期、基础资料、人员、图片...）
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (!(e.getControl() instanceof FieldEdit)) {
            return;
        }
        String params = this.getPageCache().get("newParams");
        // The field list cached as newParams is used first. Otherwise the params custom parameter
        // of the show parameter is used.
        List<DrawFormFieldDto> fields = getAllFieldList(params != null ? params
                : (String) this.getView().getFormShowParameter().getCustomParam("params"));
        if (this.getPageCache().get("attachParams") != null) {
            // Attachment fields are appended, so their edit controls are also configured.
            fields.addAll(getAllFieldList(this.getPageCache().get("attachParams")));
        }
        // Only the first field whose key matches the control gets the PC edit control set up.
        fields.stream().filter(dto -> e.getKey().equals(dto.getField())).findFirst()
                .ifPresent(dto -> TemplateEditUtils.addGetControl(dto.getClassSimpleName(), dto.getField(), e, this));
    }

    @Override
    public void upload(UploadEvent evt) {
        // Uploads use the default attachment handling and do not go through the superclass.
        defaultUploadAttachment(evt);
    }
}
