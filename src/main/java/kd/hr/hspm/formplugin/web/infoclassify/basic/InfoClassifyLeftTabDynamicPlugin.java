/*
 * Embeds a list page into the "pageimplantpanel" container once this form's data is bound. The
 * list's bill form id comes from this form's entity id, and the custom parameters this form was
 * opened with are passed through to the list.
 */
package kd.hr.hspm.formplugin.web.infoclassify.basic;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 当前插件已作废
 */
@Deprecated
public class InfoClassifyLeftTabDynamicPlugin extends HRDynamicFormBasePlugin {
    private static final String TAB_SUFFIX = "_tab";
    private static final String LIST_SUFFIX = "list";

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        //动态加载菜单界面
        String listViewId = parseListViewId();
        // 获取当前动态表单插件IFormView
        IFormView view = getView();
        // 在加载控件用，showForm()方法
        showRelatedPageInContainer(listViewId, view);

    }

    private void showRelatedPageInContainer(String listViewId, IFormView view) {
        // initialize list param
        ListShowParameter listShowParameter = new ListShowParameter();
        // open in container
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // the TargetKey is the container name which has set in form design
        listShowParameter.getOpenStyle().setTargetKey("pageimplantpanel");
        listShowParameter.setFormId("hr_list");
        listShowParameter.setBillFormId(listViewId);
        listShowParameter.setLookUp(false);
        listShowParameter.setCustomParams(view.getFormShowParameter().getCustomParams());
        // This overwrites any "type" value copied from the caller's parameters.
        listShowParameter.setCustomParam("type", LIST_SUFFIX);
        // show form
        view.showForm(listShowParameter);
    }


    private String parseListViewId() {
        String pageId = getView().getEntityId();
        // For example, entity id "abc_tab" gives "abclist". An id without the suffix gives an
        // empty string, which is then used as the bill form id.
        if (pageId.endsWith(TAB_SUFFIX)){
            return pageId.substring(0,pageId.lastIndexOf(TAB_SUFFIX)) +LIST_SUFFIX;
        }
        return "";
    }
}
