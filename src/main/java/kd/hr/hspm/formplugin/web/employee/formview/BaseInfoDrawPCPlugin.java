/*
 * Edits the basic-information page hspm_basicinfo of a person on the PC form drawing base. Before
 * controls load, it adds a uniqueness parameter for that page to the show parameter. It forces
 * group titles on, rechecks the birthday on each change, limits date inputs and makes the age and
 * service-length fields read-only. Validation passes only when all three BusinessUtils checks
 * report nothing, and the diff configuration turns on cross-entity comparison.
 */
package kd.hr.hspm.formplugin.web.employee.formview;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.AbstractPCFormDrawEdit;

/**
 * @desc 人员基本信息无绘形式编辑插件
 */
public class BaseInfoDrawPCPlugin extends AbstractPCFormDrawEdit {

    /**
     * 日志记录
     */
    private static final Log logger = LogFactory.getLog(BaseInfoDrawPCPlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // Runs before the base call so the unique parameter is already on the show parameter when
        // the base loads control metadata.
        AttacheHandlerService.getInstance().buildUniqueParam(formShowParameter, "hspm_basicinfo");
        super.loadCustomControlMetas(args);
    }

    @Override
    protected void drawFormTitleFlex(int index, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, boolean isNeedTitle) {
        // The caller's isNeedTitle is ignored and true is passed instead, so each group is drawn
        // with its title.
        super.drawFormTitleFlex(index, groups, flexPanelAp, true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Property names carry the entity prefix joined by a hyphen, which is why the birthday of
        // hrpi_pernontsprop is matched as hrpi_pernontsprop-birthday.
        if (HRStringUtils.equals(key, "hrpi_pernontsprop-birthday")) {//个人日常信息-出生日期
            BusinessUtils.checkBirthday(this.getView(), true);
        }
    }

    /**
     * 设置日期、年龄等控件的值限制
     */
    @Override
    protected void dataFieldInputLimit() {
        super.dataFieldInputLimit();

        //个人日常信息相关的日期限制
        BusinessUtils.setDateLimit(this.getView(), "hrpi_pernontsprop-birthday", false, true);
        BusinessUtils.setDateLimit(this.getView(), "hrpi_pernontsprop-beginservicedate", false, true);
        // Age and both service lengths are made read-only, each guarded by isFieldExist so pages
        // without that field skip it.
        if (this.isFieldExist("hrpi_pernontsprop-age")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"hrpi_pernontsprop-age"});
        }
        //连续工龄
        if (this.isFieldExist("hrpi_pernontsprop-entservicelen")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"hrpi_pernontsprop-entservicelen"});
        }
        //总工龄
        if (this.isFieldExist("hrpi_pernontsprop-servicelen")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"hrpi_pernontsprop-servicelen"});
        }
    }

    protected boolean validInputParams() {
        // True only when each check returns false; the && chain short-circuits, so once a check
        // returns true the later ones do not run.
        return !BusinessUtils.checkBirthday(this.getView(), false)
                //日常信息
                && !BusinessUtils.checkWorkage("hrpi_pernontsprop-beginservicedate", this.getView())
                //日常信息：身高
                && !BusinessUtils.checkHeight(this.getView());
    }

    // 修改差异化弹窗配置
    @Override
    protected Map<String, Object> diffDialogOrForm() {
        Map<String, Object> diffMap = super.diffDialogOrForm();
        // Overrides isdia to false on top of the base settings and adds the across_entity key with
        // its own name as value.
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
        // Page id and person type are written after the base values, so they replace any base
        // entries under the same keys.
        pageParams.put(PAGE_ID, "hspm_basicinfo");
        pageParams.put(TYPE_CONSTANT, "person");
        return pageParams;
    }

}
