/* Stand-in of the host platform, for running the module here. */
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * The platform's part for report forms and chart data. A report form's metadata names its list's
 * data plug-in ("reportListPlugin"); a query hands the form's filter values to the plug-ins
 * (verifyQuery, beforeQuery), takes the rows and columns from the data plug-in and tells the
 * plug-ins (afterQuery). The chart kind ("qing") asks the provider plug-in for its columns and a page
 * of rows ("qing": {"startRow", "limit"}).
 */
final class ReportRunner {
    private ReportRunner() {
    }

    static List<AbstractReportFormPlugin> plugins(FormView view) {
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        view.plugins().stream().filter(AbstractReportFormPlugin.class::isInstance).forEach(plugin -> plugins.add((AbstractReportFormPlugin) plugin));
        return plugins;
    }

    /** Before the form opens, the report plug-ins may change what it opens with. */
    static void preOpenForm(FormView view) {
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(view, view.getFormShowParameter());
        plugins(view).forEach(plugin -> plugin.preOpenForm(args));
    }

    static void afterCreateNewData(FormView view) {
        plugins(view).forEach(plugin -> plugin.afterCreateNewData(new EventObject(view)));
    }

    /** {"query": true, "filterRows": {gridKey: [{"fieldName", "ids"}]}}, {"export": [fseq of the selected rows]}. */
    static boolean act(ReportView view, JSONObject action, Map<String, Object> outcome) {
        if (action.containsKey("query")) {
            JSONObject grids = action.getJSONObject("filterRows");
            for (String gridKey : grids == null ? List.<String>of() : grids.keySet()) {
                List<SimpleFilterRow> filterRow = ((FilterGrid) view.getControl(gridKey)).getFilterGridState().getFilterCondition().getFilterRow();
                filterRow.clear();
                for (Object row : grids.getJSONArray(gridKey)) {
                    List<FilterValue> ids = new ArrayList<>();
                    ((JSONObject) row).getJSONArray("ids").forEach(id -> ids.add(new FilterValue(id)));
                    filterRow.add(new SimpleFilterRow(((JSONObject) row).getString("fieldName"), ids));
                }
            }
            query(view);
        } else if (action.containsKey("export")) {
            outcome.put("exported", export(view, action.getJSONArray("export")));
        } else {
            return false;
        }
        return true;
    }

    private static void query(ReportView view) {
        FilterInfo filter = new FilterInfo();
        DynamicObject model = view.getModel().getDataEntity();
        for (IDataEntityProperty property : model.getDynamicObjectType().getProperties()) {
            filter.getFilterItems().add(new FilterItemInfo(property.getName(), model.get(property.getName())));
        }
        ReportQueryParam param = new ReportQueryParam(filter);
        view.setQueryParam(param);
        // If any plug-in rejects verifyQuery, the query stops before beforeQuery runs. The list
        // then keeps its earlier columns and rows.
        if (!plugins(view).stream().allMatch(plugin -> plugin.verifyQuery(param))) {
            return;
        }
        plugins(view).forEach(plugin -> plugin.beforeQuery(param));
        AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) newInstance(
                Metadata.file(view.getFormShowParameter().getFormId()).getString("reportListPlugin"));
        dataPlugin.setQueryParam(param);
        // The data plug-in gets null as the second argument of query in this stub.
        DataSet dataSet = dataPlugin.query(param, null);
        view.columns().clear();
        view.columns().addAll(dataPlugin.getColumns(new ArrayList<>()));
        view.rows().clear();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> values = new LinkedHashMap<>();
            // fseq numbers the rows from 1 in the order the data set yields them. export uses
            // these numbers to report which rows are left.
            values.put("fseq", view.rows().size() + 1);
            view.columns().forEach(column -> values.put(((ReportColumn) column).getFieldKey(), row.get(((ReportColumn) column).getFieldKey())));
            view.rows().add(values);
        }
        // All rows are read in a single pass here, so the cached row count is simply the full
        // count.
        param.byBatchInfo().setMaxRowCountCached(view.rows().size());
        reportList(view).getReportModel().setReportQueryParam(param);
        plugins(view).forEach(plugin -> plugin.afterQuery(param));
    }

    /** The list's rows as the export gets them, with the selected rows; gives the fseq of the rows left to export. */
    private static List<Object> export(ReportView view, JSONArray selected) {
        reportList(view).getEntryState().put("selRows", new ArrayList<>(selected.toJavaList(Integer.class)));
        DynamicObjectType type = new DynamicObjectType("report");
        // The export type's fields are taken from the first row's keys. An empty list gives a type
        // with no fields.
        for (String name : view.rows().isEmpty() ? List.<String>of() : view.rows().get(0).keySet()) {
            DynamicProperty property = new DynamicProperty();
            property.setName(name);
            type.getProperties().add(property);
        }
        DynamicObjectCollection data = new DynamicObjectCollection();
        for (Map<String, Object> row : view.rows()) {
            DynamicObject exported = new DynamicObject(type);
            row.forEach(exported::set);
            data.add(exported);
        }
        plugins(view).forEach(plugin -> plugin.preProcessExportData(view.columns(), data, new NumberFormatProvider()));
        List<Object> fseqs = new ArrayList<>();
        data.forEach(row -> fseqs.add(row.get("fseq")));
        return fseqs;
    }

    private static ReportList reportList(ReportView view) {
        for (Map.Entry<String, Object> control : Metadata.file(view.getFormShowParameter().getFormId()).getJSONObject("controls").entrySet()) {
            if ("reportlist".equals(control.getValue())) {
                return view.getControl(control.getKey());
            }
        }
        throw new IllegalStateException(view.getFormShowParameter().getFormId() + " declares no report list");
    }

    /** The form's custom parameters, the list's columns (key, caption, type, alignment and what else was set) and rows. */
    static Map<String, Object> output(ReportView view) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (AbstractReportColumn reportColumn : view.columns()) {
            ReportColumn column = (ReportColumn) reportColumn;
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("key", column.getFieldKey());
            values.put("caption", String.valueOf(column.getCaption()));
            values.put("type", column.getFieldType());
            values.put("align", column.getStyle() == null ? null : column.getStyle().getTextAlign());
            values.putAll(column.settings());
            columns.add(values);
        }
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("customParams", view.getFormShowParameter().getCustomParams());
        report.put("columns", columns);
        report.put("rows", view.rows());
        return report;
    }

    /** The chart data of the provider plug-in: its columns (each key, name, entity and type) and a page of rows. */
    static Map<String, Object> qing(JSONObject run) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(run.getString("form"));
        FormView view = new FormView(parameter);
        JSONObject pageCache = run.getJSONObject("pageCache");
        for (String key : pageCache == null ? List.<String>of() : pageCache.keySet()) {
            view.getPageCache().put(key, pageCache.getString(key));
        }
        HostRunner.plugins(run).forEach(plugin -> view.addPlugin((AbstractFormPlugin) plugin));
        // The first plug-in added is taken as the chart data provider, so it must implement
        // IQingDataProvider.
        IQingDataProvider provider = (IQingDataProvider) view.plugins().get(0);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Field field : provider.getMeta(view.getPageId()).getColumns()) {
            Map<String, Object> column = field == null ? null : new LinkedHashMap<>();
            if (field != null) {
                column.put("key", field.getKey());
                column.put("name", String.valueOf(field.getName()));
                column.put("entity", field.getEntity());
                column.put("type", QingFieldType.fromNumber(field.getFieldType()).name());
            }
            columns.add(column);
        }
        JSONObject page = run.getJSONObject("qing");
        QingData data = provider.getData(view.getPageId(), page.getIntValue("startRow"), page.getIntValue("limit"));
        Map<String, Object> qing = new LinkedHashMap<>();
        qing.put("columns", columns);
        qing.put("dataindex", data == null ? null : data.getDataindex());
        qing.put("rows", data == null ? null : data.getRows());
        return qing;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }
}
