/*
 * Popup for editing a multilingual info-group name. The current name arrives as the JSON custom
 * parameter "infogroupname" and is loaded into the model before binding. Pressing btnok first
 * rejects an empty name, then compares the entry with that original. Only when something changed,
 * or when no original was passed, does it return the new name to the parent as a JSON string and
 * close.
 */
package kd.hr.hspm.formplugin.multiviewconfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 信息组名称弹出页面
 */
public class InfoGroupNamePopPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void registerListener(EventObject object) {
        super.registerListener(object);
        addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        JSONObject infoGroupName = (JSONObject) formShowParameter.getCustomParam("infogroupname");
        if (infoGroupName != null) {
            getModel().setValue("infogroupname", infoGroupName);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            ILocaleString newName = getModel().getDataEntity().getLocaleString("infogroupname");
            // Only getLocaleValue is checked for emptiness; other language entries may be blank.
            if (HRStringUtils.isEmpty(newName.getLocaleValue())) {
                // 信息组名称不能为空
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写信息组名称。", "InfoGroupNamePopPlugin_1", "hr-hspm-formplugin"));
                return;
            }
            // 判断名称有没有变
            boolean isChange = false;
            JSONObject oldName = (JSONObject) getView().getFormShowParameter().getCustomParam("infogroupname");
            if (oldName != null) {
                for (Map.Entry<String, String> e : newName.entrySet()) {
                    // Only languages with a value in the new name are compared, case-insensitively
                    // and skipping GLang. Old "Info" against new "INFO" in the same language is no
                    // change. A new en_US value with no old en_US counts as a change, because
                    // equalsIgnoreCase(null) is false.
                    if (!"GLang".equals(e.getKey()) && (e.getValue() != null && !e.getValue().equalsIgnoreCase(oldName.getString(e.getKey())))) {
                        isChange = true;
                        break;
                    }
                }
                if (!isChange) {
                    // 信息组名称未作任何修改
                    this.getView().showTipNotification(
                            ResManager.loadKDString("确认修改信息组名称？", "InfoGroupNamePopPlugin_0", "hr-hspm-formplugin"));
                    return;
                }
            }
            // Without an original name, any non-empty name is returned. The parent receives the
            // whole locale map serialized as JSON.
            this.getView().returnDataToParent(JSON.toJSONString(newName));
            this.getView().close();
        }
    }
}
