/*
 * Edits language-skill records of page hrpi_languageskills and ties the language certificate to
 * the chosen language. The selected language id is kept in the page cache. afterBindData seeds it
 * from the loaded record, and propertyChanged refreshes it and clears the certificate on each
 * language change. beforeF7Select, registered on the certificate field in registerListener, reads
 * the cached id to list only certificates of that language type. The certificate field is disabled
 * on a new record and whenever no language is set.
 */
package kd.hr.hspm.formplugin.web.employee.formview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.AbstractPCFormDrawEdit;

/**
 * @desc 语言能力信息无绘图模式编辑插件
 */
public class LanguageSkillsPCEditPlugin extends AbstractPCFormDrawEdit implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A new record has no language yet, so the certificate is disabled and the model is marked
        // unchanged so this setup does not count as an edit; the early return leaves the cache
        // unset.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setEnable(false, new String[]{"languagecert"});
            this.getModel().setDataChanged(false);
            return;
        }

        if (this.isFieldExist("language")) {
            DynamicObject language = dataEntity.getDynamicObject("language");
            if (language != null) {
                // Cached as a string for beforeF7Select, which parses it back into a long.
                this.getPageCache().put("language", language.getString("id"));
            } else {
                //未选择语言，则语言证书禁用
                this.getView().setEnable(false, new String[]{"languagecert"});
            }
        }
    }

    /**
     * 属性值改变监听,处理按照业务需求会变动的控件内输入的信息
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        //获取更新值
        String fieldKey = args.getProperty().getName();
        Object newValue = args.getChangeSet()[0].getNewValue();
        // Only the first change is inspected; clearing the language disables the certificate and
        // blanks its value.
        if (newValue == null) {
            //如果是值是null，则对语言能力字段需设置语言证书禁用
            if (HRStringUtils.equals(fieldKey, "language")) {
                this.getView().setEnable(false, new String[]{"languagecert"});
                if (this.isFieldExist("languagecert")) {
                    this.getModel().setValue("languagecert", "");
                }
            }
        } else {
            switch (fieldKey) {
                case "language":
                    //语言发生变化时修改语言证书可编辑性、清空证书
                    DynamicObject language = (DynamicObject) newValue;
                    //语言证书可编辑
                    this.getView().setEnable(true, new String[]{"languagecert"});
                    // Any new language invalidates the chosen certificate, so it is cleared, and
                    // the new id is then cached for the F7 filter.
                    if (this.isFieldExist("languagecert")) {
                        //清空证书
                        this.getModel().setValue("languagecert", "");
                    }
                    //过滤条件在F7中根据语言字段值实时判断处理
                    //把页面缓存的语言更新
                    this.getPageCache().put("language", language.getString("id"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 向View注册监听器
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit control = this.getControl("languagecert");
        // The control may be absent from the drawn form, in which case no selection listener is
        // attached.
        if (control == null) {
            return;
        }
        control.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String languageIdStr = this.getPageCache().get("language");
        String name = beforeF7SelectEvent.getProperty().getName();

        // Filters only when a language id is cached and the lookup is on the certificate field;
        // for example, cached "100" gives the filter languagetype = 100L, while an empty cache
        // adds no custom filter.
        if (HRStringUtils.isNotEmpty(languageIdStr) && HRStringUtils.equals(name, "languagecert")) {
            //过滤条件，只显示语言类型相同的证书
            ArrayList<QFilter> qFilters = new ArrayList<>();
            //语言类型过滤条件
            QFilter typeQFilter = new QFilter("languagetype", "=", Long.parseLong(languageIdStr));
            qFilters.add(typeQFilter);

            beforeF7SelectEvent.setCustomQFilters(qFilters);
        }
    }

    @Override
    protected Map<String, String> getPageParams() {
        Map<String, String> pageParams = super.getPageParams();
        pageParams.put(PAGE_ID, "hrpi_languageskills");
        return pageParams;
    }
}
