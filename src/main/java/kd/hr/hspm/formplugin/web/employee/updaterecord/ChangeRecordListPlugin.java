/*
 * Lists the change records for the entity names and values passed in. On load,
 * ChangeRecordHelper.getChangeRecord supplies the records, one grid row is added per record, and
 * the whole list is cached in the page cache as JSON. A click in the operation column remembers
 * the row in the page cache. The viewdetail operation later reads both cache entries and opens the
 * chosen record in a modal hspm_changerecorddetail form in view status. This works only if the
 * cell click that stores the row comes before the operation.
 */
package kd.hr.hspm.formplugin.web.employee.updaterecord;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hspm.business.changerecord.ChangeRecordHelper;

/**
 * 变更记录列表
 */
public class ChangeRecordListPlugin extends HRDynamicFormBasePlugin implements CellClickListener {

    /**
     * 变更数据
     */
    private static final String DATA_CACHE = "datacache";

    /**
     * 最近一次点击所在行
     */
    private static final String RECENTLY_CLICK_ROW = "recentlyClickRow";

    /**
     * 查看详情
     */
    private static final String VIEWDETAIL = "viewdetail";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
		//页面参数
        List<String> entityNames = (List<String>)this.getView().getFormShowParameter().getCustomParam("entityNames");
	    Map<String, Object> values = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("values");
        // The returned list order defines the grid row order and the cached index order.
        List<Map<String, Object>> list = ChangeRecordHelper.getChangeRecord(entityNames, values, true, false);
        // No cache is written for an empty result, so viewdetail later finds nothing and does
        // nothing.
        if (CollectionUtils.isEmpty(list)) {
            dynamicObjects.clear();
        } else {
            getPageCache().put(DATA_CACHE, SerializationUtils.toJsonString(list));
            for (Map<String, Object> data : list) {
                DynamicObject dynamicObject = dynamicObjects.addNew();
                String hisVerson = (String)data.get("hisversion");
                // For example, hisversion V0001 gives "0", while V0002 or a null version gives
                // "1".
                dynamicObject.set("operatetype", "V0001".equals(hisVerson) ? "0" : "1");
                dynamicObject.set("modifier", data.get("modifier"));
                dynamicObject.set("modifytime", data.get("modifytime"));
            }
        }


    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Clicks in other columns leave the remembered row unchanged, so it keeps the last
        // operation-column row.
        if ("operationcolumnap".equals(cellClickEvent.getFieldKey())) {
            this.getPageCache().put(RECENTLY_CLICK_ROW, String.valueOf(cellClickEvent.getRow()));
        }
    }

    /**
     * This does nothing; the method is only here to satisfy CellClickListener.
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        if (VIEWDETAIL.equals(key)) {
            String dataCache = getPageCache().get(DATA_CACHE);
            String recentlyClickRow = getPageCache().get(RECENTLY_CLICK_ROW);
            // If no operation-column cell was clicked or no records were cached, the operation
            // passes with no form opened.
            if (HRStringUtils.isNotEmpty(dataCache) && HRStringUtils.isNotEmpty(recentlyClickRow)) {
                List<Map<String, Object>> list = SerializationUtils.fromJsonStringToList(dataCache, Map.class);
                int row = Integer.parseInt(recentlyClickRow);
                // The size check keeps a stale row from reading past the cached list.
                if (!CollectionUtils.isEmpty(list) && list.size() > row) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The whole record map is passed, and ChangeRecordDetailPlugin reads its value
                    // list and the entityName and modifier entries.
                    showParameter.setCustomParam("data", list.get(row));
                    showParameter.setFormId("hspm_changerecorddetail");
                    showParameter.setStatus(OperationStatus.VIEW);
                    getView().showForm(showParameter);
                }
            }
        }
    }
}
