/*
 * Adds a preview action to the multi-view configuration list. Clicking the preview toolbar item
 * opens the preview for the one selected configuration through InfoGroupHelper.showPreview. No
 * selection does nothing, and several selected rows give an error notification instead.
 */
package kd.hr.hspm.formplugin.multiviewconfig;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.IListView;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;

/**
 * 多视图配置列表
 * 平台列表+聚合搜索
 */
public class MultiViewConfigListPlugin extends HRDataBaseList implements ItemClickListener {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        if("preview".equals(itemKey)){
            doPreview();
        }
    }

    private void doPreview(){
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // An empty or null selection ends silently with no message.
        if(selectedRows == null || selectedRows.size() == 0){
            return;
        }
        if(selectedRows.size() == 1){
            // The primary key of the single selected row identifies the configuration to preview.
            InfoGroupHelper.showPreview(selectedRows.get(0).getPrimaryKeyValue(), getView());
        }else{
            this.getView().showErrorNotification(
                    ResManager.loadKDString("不支持批量预览，请重新选择数据。", "MultiViewConfigListPlugin_0", "hr-hspm-formplugin"));
        }
    }

}
