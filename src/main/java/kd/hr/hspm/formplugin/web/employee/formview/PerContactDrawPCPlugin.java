/*
 * Edits a person's contact page hrpi_percontact and checks the mobile phone and personal email for
 * uniqueness. Before controls load, it adds a uniqueness parameter for this page; group titles are
 * forced on and the diff configuration turns on cross-entity comparison. Each phone or email
 * change runs that field's check and shows any error at once, and validInputParams reruns both
 * checks. Both checks read the person id from the show parameter's person custom parameter and
 * pass it with the value to UniquenessCheckUtil.
 */
package kd.hr.hspm.formplugin.web.employee.formview;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.util.UniquenessCheckUtil;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.AbstractPCFormDrawEdit;

public class PerContactDrawPCPlugin extends AbstractPCFormDrawEdit {

    /**
     * 日志记录
     */
    private static final Log logger = LogFactory.getLog(PerContactDrawPCPlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // Added before the base call so the parameter is present when the base loads control
        // metadata.
        AttacheHandlerService.getInstance().buildUniqueParam(formShowParameter, "hrpi_percontact");
        super.loadCustomControlMetas(args);
    }

    @Override
    protected void drawFormTitleFlex(int index, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, boolean isNeedTitle) {
        super.drawFormTitleFlex(index, groups, flexPanelAp, true);
    }

    // 修改差异化弹窗配置
    @Override
    protected Map<String, Object> diffDialogOrForm() {
        Map<String, Object> diffMap = super.diffDialogOrForm();
        diffMap.put("isdia", false);
        diffMap.put("across_entity", "across_entity"); //开启跨实体比较
        return diffMap;
    }

    /**
     * 获取当前页面需要的参数
     */
    @Override
    protected Map<String, String> getPageParams() {
        Map<String, String> pageParams = super.getPageParams();
        pageParams.put(PAGE_ID, "hrpi_percontact");
        pageParams.put(TYPE_CONSTANT, "person");
        return pageParams;
    }

    protected boolean validInputParams() {
        // Short-circuits: a failing phone check skips the email check, so at most one error
        // notification appears per validation.
        return checkPhone() && checkPerEmail();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String changeProperty = args.getProperty().getName();
        // The results are ignored here; on change a check only shows its notification and does not
        // reset the value.
        if ("hrpi_percontact-phone".equals(changeProperty)) {
            checkPhone();
        } else if ("hrpi_percontact-peremail".equals(changeProperty)) {
            checkPerEmail();
        }
    }

    private boolean checkPhone() {
        //手机号码
        if (PropertyHelper.existProperty(this.getModel().getDataEntity(), "hrpi_percontact-phone")) {
            String phone = (String) this.getModel().getValue("hrpi_percontact-phone");
            if (HRStringUtils.isNotEmpty(phone)) {
                Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
                Tuple<Boolean, String> checkResult = UniquenessCheckUtil.checkPhone(personId, phone, false);
                if (!checkResult.item1) {
                    this.getView().showErrorNotification(checkResult.item2);
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkPerEmail() {
        //邮箱
        if (PropertyHelper.existProperty(this.getModel().getDataEntity(), "hrpi_percontact-peremail")) {
            String perEmail = (String) this.getModel().getValue("hrpi_percontact-peremail");
            if (HRStringUtils.isNotEmpty(perEmail)) {
                Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
                Tuple<Boolean, String> checkResult = UniquenessCheckUtil.checkPerEmail(personId, perEmail, false);
                if (!checkResult.item1) {
                    this.getView().showErrorNotification(checkResult.item2);
                    return false;
                }
            }
        }
        return true;
    }

}
