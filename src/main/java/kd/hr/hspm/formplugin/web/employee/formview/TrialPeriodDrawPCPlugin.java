/*
 * Configures the employee-file PC form for the hrpi_trialperiod page on top of
 * AbstractPCFormDrawEdit. When custom control metadata is loaded, it first has
 * AttacheHandlerService build a unique parameter for hrpi_trialperiod on the event's show
 * parameter, then lets the base class continue. The other overrides force the title flex to be
 * editable, mark the form as not a dialog with across_entity set, and add the page id and employee
 * type to the page parameters.
 */
package kd.hr.hspm.formplugin.web.employee.formview;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.AbstractPCFormDrawEdit;

/**
 * 试用期 pc版
 */
public class TrialPeriodDrawPCPlugin extends AbstractPCFormDrawEdit {
    private static final Log logger = LogFactory.getLog(TrialPeriodDrawPCPlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        // This assumes the event source is a FormShowParameter; any other source type throws
        // ClassCastException here.
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        AttacheHandlerService.getInstance().buildUniqueParam(formShowParameter, "hrpi_trialperiod");
        super.loadCustomControlMetas(args);
    }

    @Override
    protected void drawFormTitleFlex(int top, List<Map<String, Object>> entryList, FlexPanelAp flexap, boolean isCanEdit) {
        // Whatever isCanEdit the caller passes, the base method always receives true.
        super.drawFormTitleFlex(top, entryList, flexap, true);
    }

    @Override
    protected Map<String, Object> diffDialogOrForm() {
        Map<String, Object> map = super.diffDialogOrForm();
        // The base map is taken first and then isdia is overwritten, so any isdia value from the
        // base class is replaced.
        map.put("isdia", Boolean.FALSE);
        //表示要覆盖当前附件相关参数设置
        map.put("across_entity", "across_entity");
        return map;
    }

    @Override
    protected Map<String, String> getPageParams() {
        Map<String, String> param = super.getPageParams();
        param.put(PAGE_ID, "hrpi_trialperiod");
        param.put(TYPE_CONSTANT, "employee");
        return param;
    }
}
