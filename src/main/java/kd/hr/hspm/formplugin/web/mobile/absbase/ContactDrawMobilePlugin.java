/*
 * Mobile view and edit form for a person's contact details, keyed on "hrpi_percontact". Binding,
 * status handling and the edit button work as in the basic-info form. Save checks, in order, phone
 * uniqueness, personal-email format and uniqueness, then business-email format, and stops at the
 * first failure. Field changes run the same checks only to show notifications. Note the opposite
 * senses of the two helpers: checkMailError returns true on error, while checkUniqueness returns
 * true when the value passes.
 */
package kd.hr.hspm.formplugin.web.mobile.absbase;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.util.UniquenessCheckUtil;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;
import kd.hr.hspm.formplugin.web.mobile.absbase.AbstractMobileFormDrawEdit;

/**
 * @description 联系信息首页插件
 */
public class ContactDrawMobilePlugin extends AbstractMobileFormDrawEdit {
    private static Log logger = LogFactory.getLog(ContactDrawMobilePlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        AttacheHandlerService.getInstance().buildUniqueParam(formShowParameter, "hrpi_percontact");
        super.loadCustomControlMetas(args);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        setValueFromDb(formShowParameter,"hrpi_percontact","person");
        // A missing or other status value gives VIEW; only "cus_edit" gives EDIT.
        String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
        if ("cus_edit".equals(status)) {
            this.getView().setStatus(OperationStatus.EDIT);
        } else {
            this.getView().setStatus(OperationStatus.VIEW);
        }
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("btn_edit".equals(source.getKey())) {
            this.getView().setStatus(OperationStatus.EDIT);
            // Kept in the custom parameter so the status chosen in beforeBindData stays EDIT after
            // rebinding.
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
            this.getView().invokeOperation("refresh");
            this.getView().updateView();
        } else if ("btn_save".equals(source.getKey())) {
            DynamicObject dy = getModel().getDataEntity();
            // The phone is checked only when the entity has that property; a false result from
            // checkUniqueness blocks the save.
            if (PropertyHelper.existProperty(dy, "hrpi_percontact-phone") && !checkUniqueness(dy.getString("hrpi_percontact-phone"),1)) {
                return;
            }
            //校验邮箱
            if(PropertyHelper.existProperty(dy,"hrpi_percontact-peremail") && (checkMailError(dy.getString("hrpi_percontact-peremail"),"0") || !checkUniqueness(dy.getString("hrpi_percontact-peremail"),3)) ){
                // Format is tested first. A malformed personal email shows only the format tip,
                // because the || short-circuits past the uniqueness query.
                return;
            }else if(PropertyHelper.existProperty(dy,"hrpi_percontact-busemail") && checkMailError(dy.getString("hrpi_percontact-busemail"),"1")){
                // This branch is reached only when the personal-email branch did not return; the
                // business email is checked for format but not uniqueness.
                return;
            }
            //保存主表
            acrossEntitySaveOrUpdate();
        }
    }
    @Override
    protected Map<String, Object> diffDialogOrForm() {
        Map<String, Object> diffMap = super.diffDialogOrForm();
        diffMap.put("isdia", Boolean.FALSE);
        diffMap.put("across_entity", "across_entity");
        return diffMap;
    }

    @Override
    protected void drawFormTitleFlex(int index, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, boolean isNeedTitle) {
        super.drawFormTitleFlex(index, groups, flexPanelAp, Boolean.TRUE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if ("hrpi_percontact-phone".equals(name)) {
            // Only the first entry of the change set is read.
            Object value = args.getChangeSet()[0].getNewValue();
            // Blank phone numbers skip the uniqueness query entirely.
            if(value != null && HRStringUtils.isNotEmpty(value.toString())){
                checkUniqueness(value.toString(),1);
            }

        } else if ("hrpi_percontact-peremail".equals(name)) {
            Object value = args.getChangeSet()[0].getNewValue();
            if(value != null && HRStringUtils.isNotEmpty(value.toString())){
                //校验邮箱
                checkMailError(value,"0");
                // The format result is ignored here, so a malformed address can show both a format
                // tip and a uniqueness error.
                checkUniqueness(value.toString(),3);
            }
        } else if ("hrpi_percontact-busemail".equals(name)) {
            Object emailObj = args.getChangeSet()[0].getNewValue();
            // No null filter is needed here, because checkMailError returns false for null or
            // empty values.
            checkMailError(emailObj,"1");
        }
    }

    /**
     * description :校验邮箱
     * @param emailObj
     * @param type 1：公司邮箱；0：私人邮箱
     */
    private boolean checkMailError(Object emailObj, String type) {
        // Callers in this class pass only "0" or "1", so one of the two messages is always chosen.
        String error = null;

        //校验邮箱方式
        if (emailObj != null && HRStringUtils.isNotEmpty(emailObj.toString()) && !BusinessUtils.isEmail(emailObj.toString())) {
            if ("1".equals(type)) {
                error = ResManager.loadKDString("“公司电子邮箱”格式不正确，请修改。", "ContactDrawMobilePlugin_1", "hr-hspm-formplugin");
            } else if ("0".equals(type)) {
                error = ResManager.loadKDString("“个人电子邮箱”格式不正确，请修改。", "ContactDrawMobilePlugin_0", "hr-hspm-formplugin");
            }
            this.getView().showTipNotification(error);
            // true means a non-blank value failed the BusinessUtils.isEmail test. Null or empty
            // input falls through to false, so blank emails are allowed.
            return true;
        }
        return false;
    }

    /**
     * description :校验唯一性
     * @param value
     * @param type 1:手机
     *             3:个人邮箱
     */
    private boolean checkUniqueness(String value,int type){
        // A blank value counts as unique and returns true without any lookup.
        if(HRStringUtils.isNotEmpty(value)){
            // The person id comes from the same "person" custom parameter that beforeBindData
            // passes to setValueFromDb.
            Long personid = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
            Tuple<Boolean, String> checkResult = null;
            // Type 1 checks a phone and type 3 a personal email. Any other type leaves checkResult
            // null, and the method returns true.
            if(1 == type){
                checkResult = UniquenessCheckUtil.checkPhone(personid,value,false);
            }
            else if(3 == type){
                checkResult = UniquenessCheckUtil.checkPerEmail(personid,value,false);
            }

            // item1 false marks a conflict; item2 holds the message shown to the user.
            if (checkResult != null && !checkResult.item1) {
                this.getView().showErrorNotification(checkResult.item2);
                return false;
            }
        }
        return true;
    }
}
