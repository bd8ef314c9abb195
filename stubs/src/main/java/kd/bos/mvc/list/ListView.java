/* Stand-in of the host platform, for running the module here. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

import host.Host;
import host.Metadata;

/**
 * A list of a bill form's rows: the bill form's metadata names the entity, the "columns" and the
 * operations. Its query asks the plug-ins for filters (setFilter) and a data provider
 * (beforeCreateListDataProvider), then reads the store; "delete" removes the selected rows and
 * queries again, "refresh" queries again.
 */
public class ListView extends kd.bos.mvc.form.FormView implements IListView {
    private static final int PAGE_SIZE = 1000;

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<ListColumn> columns = new ArrayList<>();
    private final BillList billList = new BillList();
    private Object focusRowPkId;
    private List<QFilter> filters = new ArrayList<>();
    private String provider;
    private List<Map<String, Object>> rows = new ArrayList<>();

    public ListView(ListShowParameter parameter) {
        super(parameter);
        billList.setKey("billlistap");
        billList.setView(this);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    protected String metadataId() {
        return getBillFormId();
    }

    public String getEntityId() {
        return Metadata.entityOf(getBillFormId());
    }

    public <T extends Control> T getControl(String key) {
        return billList.getKey().equals(key) ? (T) billList : super.getControl(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** A user selects rows; the last one has the focus. */
    public void select(List<?> pks) {
        selectedRows.clear();
        pks.forEach(pk -> selectedRows.add(new ListSelectedRow(pk instanceof Number ? (Object) ((Number) pk).longValue() : pk)));
        focusRowPkId = selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1).getPrimaryKeyValue();
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void sendFormAction(IFormView view) {
    }

    /** Builds the columns the bill form declares and lets the plug-ins pin or show them. */
    public void createColumns() {
        JSONArray declared = Metadata.file(getBillFormId()).getJSONArray("columns");
        for (int i = 0; declared != null && i < declared.size(); i++) {
            columns.add(new ListColumn(declared.getString(i)));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(billList, columns);
        listPlugins().forEach(plugin -> plugin.beforeCreateListColumns(args));
    }

    /** Queries the rows again, as the platform does when the list shows or refreshes. */
    public void refresh() {
        SetFilterEvent filterEvent = new SetFilterEvent();
        listPlugins().forEach(plugin -> plugin.setFilter(filterEvent));
        filters = filterEvent.getQFilters();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(billList);
        listPlugins().forEach(plugin -> plugin.beforeCreateListDataProvider(providerArgs));
        ListDataProvider dataProvider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider = dataProvider.getClass().getSimpleName();
        dataProvider.prepare(this, new QueryBuilder(getEntityId(), filters.toArray(new QFilter[0]), filterEvent.getOrderBy()));
        DynamicObjectCollection data = dataProvider.getData(0, PAGE_SIZE);
        rows = new ArrayList<>();
        for (DynamicObject row : data) {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("id", row.getPkValue());
            for (ListColumn column : columns) {
                Object value = plain(row.get(column.getListFieldKey()));
                if (value != null) {
                    values.put(column.getListFieldKey(), value);
                }
            }
            rows.add(values);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    protected void apply(FormOperate operate) {
        if ("delete".equals(operate.getType())) {
            selectedRows.forEach(row -> Host.current().store().delete(getEntityId(), row.getPrimaryKeyValue()));
            select(List.of());
            refresh();
        } else if ("refresh".equals(operate.getType())) {
            refresh();
        }
    }

    public List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> listPlugins = new ArrayList<>();
        plugins().stream().filter(AbstractListPlugin.class::isInstance).forEach(plugin -> listPlugins.add((AbstractListPlugin) plugin));
        return listPlugins;
    }

    /** What the list shows: provider, filters, the columns plug-ins changed and the rows' values. */
    public Map<String, Object> listState() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("billFormId", getBillFormId());
        state.put("provider", provider);
        state.put("filters", filters.stream().map(String::valueOf).toArray());
        Map<String, Object> columnStates = new LinkedHashMap<>();
        columns.stream().filter(column -> !column.state().isEmpty()).forEach(column -> columnStates.put(column.getListFieldKey(), column.state()));
        state.put("columns", columnStates);
        state.put("rows", rows);
        return state;
    }
}
