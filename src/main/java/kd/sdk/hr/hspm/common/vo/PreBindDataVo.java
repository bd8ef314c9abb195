/*
 * Bundles what a handler gets before data is bound: the tab configuration map, the form view and
 * its show parameter. All three are set once and only read afterwards.
 */
package kd.sdk.hr.hspm.common.vo;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * 绑定数据前的参数：页签配置、视图与表单参数
 */
public class PreBindDataVo {

    private final Map<String, Object> dataMap;

    /**
     * The concrete FormView type, not the IFormView interface.
     */
    private final FormView view;

    private final FormShowParameter formShowParameter;

    public PreBindDataVo(Map<String, Object> dataMap, FormView view, FormShowParameter formShowParameter) {
        this.dataMap = dataMap;
        this.view = view;
        this.formShowParameter = formShowParameter;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public FormView getView() {
        return view;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
