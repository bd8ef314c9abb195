/*
 * Adapts the multi-view configuration list for callers that pass openSource=hrbm. It hides the
 * filter panel and toolbar unless the list is a lookup, trims columns to a fixed set, and
 * preselects the configurations tied to a given model entity. Preselection is a two-step hand-off
 * through the page cache. afterCreateNewData sets the initSelect flag. setFilter consumes the flag
 * once, queries matching ids and stores them as JSON under initSelectList. beforePackageData
 * consumes that list and marks those rows selected. The selection appears only if the filter event
 * runs before data packaging.
 */
package kd.hr.hspm.formplugin.multiviewconfig;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 多视图配置扩展列表
 * 平台列表+聚合搜索
 */
public class MultiViewConfigExtListPlugin extends HRDataBaseList {

    private static final String OPEN_SOURCE = "openSource";
    private static final String APP_HRBM = "hrbm";
    private static final String MODEL_ENTITY_NUMBER = "modelEntityNumber";
    /**
     * Column field keys kept when opened from hrbm; any other column is removed in
     * beforeCreateListColumns.
     */
    private final Set<String> showFiledSet = Sets.newHashSet("number", "name", "erfiletype.name", "issyspreset", "createorg.name", "enable");
    private static final String INIT_SELECT = "initSelect";
    private static final String INIT_SELECT_LIST = "initSelectList";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (isHRBM()) {
            this.getView().getPageCache().put(INIT_SELECT, "true");
            onlyShowTable();
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        setSelect();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        getSelectId(e);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        if(isHRBM()){
            listColumns.removeIf(listColumn -> !showFiledSet.contains(listColumn.getListFieldKey()));
        }
    }

    /**
     * 是否由hrbm应用打开
     */
    private boolean isHRBM() {
        // Compares the openSource custom parameter of the show parameter with hrbm; a missing
        // parameter counts as not hrbm.
        return APP_HRBM.equals(getView().getFormShowParameter().getCustomParam(OPEN_SOURCE));
    }

    /**
     * 只展示表格，隐藏聚合搜索和工具栏
     */
    private void onlyShowTable() {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // Lookup lists keep their filter container and toolbar; only the plain list view hides
        // them.
        if (!listShowParameter.isLookUp()){
            getView().setVisible(false, "filtercontainerap", "toolbarap");
        }
    }

    /**
     * 选中默认的数据
     */
    private void setSelect() {
        // The cached id list is removed before use, so the rows are preselected only on the first
        // packaging after it was stored.
        IPageCache pageCache = getView().getPageCache();
        String idListStr = pageCache.get(INIT_SELECT_LIST);
        if (!HRStringUtils.isEmpty(idListStr)) {
            pageCache.remove(INIT_SELECT_LIST);
            BillList list = getControl("billlistap");
            List<Long> idList = SerializationUtils.fromJsonStringToList(idListStr, Long.class);
            ListSelectedRowCollection selectedRowCol = new ListSelectedRowCollection();
            idList.forEach(id -> selectedRowCol.add(new ListSelectedRow(id)));
            list.putSelectedRows(selectedRowCol);
        }
    }

    /**
     * 设置默认选中的数据
     */
    private void getSelectId(SetFilterEvent e) {
        // Runs the id query at most once per view, because the initSelect flag is removed as soon
        // as it is read.
        IPageCache pageCache = this.getView().getPageCache();
        // 每次查看只查一次，用完即删除
        if (!"true".equals(pageCache.get(INIT_SELECT))) {
            return;
        }
        pageCache.remove(INIT_SELECT);
        // Without a modelEntityNumber parameter, no ids are stored and nothing is preselected.
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam(MODEL_ENTITY_NUMBER);
        if (HRStringUtils.isEmpty(entityNumber)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(
                ((ListView) this.getView()).getBillFormId());
        List<QFilter> qFilterList = Lists.newArrayListWithCapacity(16);
        // The list's current filters are combined with the pageinfo condition, so only
        // configurations visible under those filters are preselected.
        if (!CollectionUtils.isEmpty(e.getQFilters())) {
            qFilterList.addAll(e.getQFilters());
        }
        // Matches configurations with a field in a group whose pageinfo equals the given entity
        // number.
        qFilterList.add(new QFilter("groupentity.fieldentity.field.group.pageinfo", "=", entityNumber));
        DynamicObjectCollection multiCol =
                helper.queryOriginalCollection("id", qFilterList.toArray(new QFilter[0]));
        Set<Long> idSet = multiCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // An empty result stores nothing, so setSelect finds no list and selects nothing.
        if (CollectionUtils.isEmpty(idSet)) {
            return;
        }
        pageCache.put(INIT_SELECT_LIST, SerializationUtils.toJsonString(idSet));
    }
}
