/* Stand-in of the host platform, for running the module here. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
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
 * (beforeCreateListDataProvider), then reads the store and packs the rows: the plug-ins see the
 * page (beforePackageData) and give the text of the "textColumns" the bill form declares
 * (packageData). "delete" removes the selected rows and queries again, "refresh" queries again.
 */
public class ListView extends kd.bos.mvc.form.FormView implements IListView {
    private static final int PAGE_SIZE = 1000;

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<ListColumn> columns = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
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

    /**
     * Builds the filter panel's columns that the bill form declares under "filterColumns"
     * (field: "commonbasedata", "schemebasedata" or "common") and lets the plug-ins set them up.
     */
    public void createFilterColumns() {
        JSONObject declared = Metadata.file(getBillFormId()).getJSONObject("filterColumns");
        for (String field : declared == null ? List.<String>of() : declared.keySet()) {
            String type = declared.getString(field);
            filterColumns.add("commonbasedata".equals(type) ? new CommonBaseDataFilterColumn(field)
                    : "schemebasedata".equals(type) ? new SchemeBaseDataFilterColumn(field) : new FilterColumn(field));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(filterColumns);
        listPlugins().forEach(plugin -> plugin.filterContainerInit(args));
    }

    /** Builds the columns the bill form declares and lets the plug-ins pin, show or remove them. */
    public void createColumns() {
        JSONArray declared = Metadata.file(getBillFormId()).getJSONArray("columns");
        for (int i = 0; declared != null && i < declared.size(); i++) {
            columns.add(new ListColumn(declared.getString(i)));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(billList, columns);
        listPlugins().forEach(plugin -> plugin.beforeCreateListColumns(args));
        columns.retainAll(args.getListColumns());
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
        dataProvider.prepare(this, new QueryBuilder(getEntityId(), selectFields(), filters.toArray(new QFilter[0]), filterEvent.getOrderBy()));
        DynamicObjectCollection data = dataProvider.getData(0, PAGE_SIZE);
        BeforePackageDataEvent beforePackage = new BeforePackageDataEvent(billList, data);
        listPlugins().forEach(plugin -> plugin.beforePackageData(beforePackage));
        rows = new ArrayList<>();
        for (DynamicObject row : data) {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("id", row.getPkValue());
            for (ListColumn column : columns) {
                // a date column is packed as a date column desc
                boolean date = Metadata.type(getEntityId()).getProperty(column.getListFieldKey()) instanceof kd.bos.entity.property.DateProp;
                PackageDataEvent packageEvent = new PackageDataEvent(date ? new kd.bos.entity.list.column.DateColumnDesc(column.getListFieldKey()) : column, row);
                listPlugins().forEach(plugin -> plugin.packageData(packageEvent));
                Object value = packageEvent.isFormatted() ? packageEvent.getFormatValue() : plain(row.get(column.getListFieldKey()));
                if (value != null) {
                    values.put(column.getListFieldKey(), value);
                }
            }
            rows.add(values);
        }
        packageTextColumns(data);
    }

    /** The plug-ins give the text of each dynamic text column of each row. */
    private void packageTextColumns(DynamicObjectCollection data) {
        JSONArray textColumns = Metadata.file(getBillFormId()).getJSONArray("textColumns");
        for (int i = 0; textColumns != null && i < data.size(); i++) {
            for (int c = 0; c < textColumns.size(); c++) {
                PackageDataEvent event = new PackageDataEvent(new DynamicTextColumnDesc(textColumns.getString(c)), data.get(i));
                listPlugins().forEach(plugin -> plugin.packageData(event));
                rows.get(i).put(textColumns.getString(c), event.getFormatValue());
            }
        }
    }

    /** The entity's fields the columns read: the id and each column's first segment. */
    private String selectFields() {
        List<String> fields = new ArrayList<>(List.of("id"));
        for (ListColumn column : columns) {
            String field = column.getListFieldKey().split("\\.")[0];
            if (!fields.contains(field) && Metadata.type(getEntityId()).getProperty(field) != null) {
                fields.add(field);
            }
        }
        return String.join(",", fields);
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

    /** What the list shows: provider, filters, the columns plug-ins changed, the rows' values and the selected rows' pks. */
    public Map<String, Object> listState() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("billFormId", getBillFormId());
        state.put("provider", provider);
        state.put("filters", filters.stream().map(String::valueOf).toArray());
        Map<String, Object> columnStates = new LinkedHashMap<>();
        columns.stream().filter(column -> !column.state().isEmpty()).forEach(column -> columnStates.put(column.getListFieldKey(), column.state()));
        state.put("columns", columnStates);
        Map<String, Object> filterStates = new LinkedHashMap<>();
        filterColumns.stream().filter(column -> !column.state().isEmpty()).forEach(column -> filterStates.put(column.getFieldName(), column.state()));
        if (!filterStates.isEmpty()) {
            state.put("filterColumns", filterStates);
        }
        state.put("rows", rows);
        if (!selectedRows.isEmpty()) {
            state.put("selected", selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray());
        }
        return state;
    }
}
