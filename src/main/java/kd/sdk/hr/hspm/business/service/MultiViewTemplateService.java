/*
 * Helpers for the multi-view archive page. One prepares the parameters for opening a tab form. One
 * pushes a runtime-built panel's metadata into a page container and refreshes that container. One
 * answers a control lookup with a clickable label when the key belongs to an info group in the
 * page-cached cnfjson config. The service holds no state, so one shared instance can serve every
 * page.
 */
package kd.sdk.hr.hspm.business.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * 档案多视图模板：打开页签表单的参数，以及把运行时绘制的控件放入页面容器
 */
public class MultiViewTemplateService {

    private static final MultiViewTemplateService INSTANCE = new MultiViewTemplateService();

    public static MultiViewTemplateService getInstance() {
        return INSTANCE;
    }

    /**
     * 按展示类型创建表单参数（如 "3" 弹窗）
     */
    public FormShowParameter showFormType(String showType) {
        // Each call returns a new parameter object, so each caller can set up its own through
        // commonForm without affecting another.
        return new FormShowParameter();
    }

    /**
     * 表单参数的表单、数据与打开方式
     *
     * @param form     表单参数
     * @param formId   表单
     * @param pkId     数据 id，可为空
     * @param showType 打开方式
     */
    public void commonForm(FormShowParameter form, String formId, Object pkId, ShowType showType) {
        form.setFormId(formId);
        // A null id leaves whatever id the parameter already had, which suits forms opened without
        // a data row.
        if (pkId != null) {
            form.setPkId(pkId);
        }
        form.getOpenStyle().setShowType(showType);
    }

    /**
     * 把绘制的面板放入页面容器并刷新容器：面板与容器同标识时放入其子控件，否则放入面板本身
     *
     * @param ap   绘制的面板
     * @param key  容器标识
     * @param view 页面
     */
    public void setApToView(FlexPanelAp ap, String key, IFormView view) {
        Map<String, Object> control = ap.createControl();
        Map<String, Object> container = new LinkedHashMap<>();
        // When the panel has the container's own key, its child items are placed directly, so the
        // container is not nested inside a copy of itself; otherwise the whole panel goes in as
        // the only item.
        container.put("items", key.equals(ap.getKey()) ? control.get("items") : List.of(control));
        // The metadata is replaced before the refresh, so the redraw picks up the new items.
        view.updateControlMetadata(key, container);
        view.updateView(key);
    }

    /**
     * 运行时绘制的信息组控件（信息组的 targetkey，或 infogroupcard_ 加其小写）取为可点击的标签，点击交给插件
     *
     * @param args     取控件事件
     * @param view     页面，其页面缓存 cnfjson 为信息组配置
     * @param listener 点击的监听插件
     * @param entryKey 配置中信息组列表的键，如 mainentry
     */
    public void setLabelClick(OnGetControlArgs args, IFormView view, ClickListener listener, String entryKey) {
        String cnfStr = view.getPageCache().get("cnfjson");
        if (HRStringUtils.isEmpty(cnfStr)) {
            return;
        }
        Map<String, Object> infoGroupConfig = SerializationUtils.fromJsonString(cnfStr, Map.class);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) infoGroupConfig.get(entryKey);
        // A missing list is treated as empty, so the loop does nothing and no control is set.
        for (Map<String, Object> group : groups == null ? List.<Map<String, Object>>of() : groups) {
            String targetKey = String.valueOf(group.get("targetkey"));
            // Example: targetkey ABC_X matches control key ABC_X or infogroupcard_abc_x; the
            // direct match is case-sensitive, and the first matching group wins because of the
            // return below.
            if (args.getKey().equals(targetKey) || args.getKey().equals("infogroupcard_" + targetKey.toLowerCase(Locale.ROOT))) {
                Label label = new Label();
                label.setKey(args.getKey());
                label.setView(view);
                label.addClickListener(listener);
                args.setControl(label);
                return;
            }
        }
    }
}
