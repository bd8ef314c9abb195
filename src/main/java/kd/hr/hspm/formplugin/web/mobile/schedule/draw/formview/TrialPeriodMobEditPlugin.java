/*
 * Shows one trial period record of entity "hrpi_trialperiod" on mobile, read-only. Before the base
 * class loads the control metadata, a unique parameter for this entity is built onto the show
 * parameter. Binding forces the "cus_view" status, loads the values keyed by "employee" and locks
 * the view. Group titles are never drawn.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.hr.hspm.formplugin.web.mobile.absbase.AbstractMobileFormDrawEdit;

/**
 * 编辑页以及保存逻辑
 */
public class TrialPeriodMobEditPlugin extends AbstractMobileFormDrawEdit {

    private static Log logger = LogFactory.getLog(TrialPeriodMobEditPlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // Runs before super so that the parameter is already on the show parameter when the base
        // class builds the controls.
        AttacheHandlerService.getInstance().buildUniqueParam(formShowParameter,"hrpi_trialperiod");
        super.loadCustomControlMetas(args);
    }

    /**
     * 动态往界面填值
     **/
    @Override
    public void beforeBindData(EventObject eventObject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Set before super so that the base binding logic sees view mode whatever status the
        // caller passed.
        formShowParameter.setCustomParam("cus_status", "cus_view");
        super.beforeBindData(eventObject);

        // 查询列表内容，放到界面上显示
        setValueFromDb(formShowParameter, "hrpi_trialperiod", "employee");
        this.getView().setStatus(OperationStatus.VIEW);

        this.getModel().setDataChanged(false);
    }

    @Override
    protected void drawFormTitleFlex(int index, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, boolean isNeedTitle) {
        // The caller's isNeedTitle is ignored and false is always passed on.
        super.drawFormTitleFlex(index,groups,flexPanelAp, false);
    }

}
