/* Stand-in of the host platform, for running the module here. */
package host;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;

/**
 * The print engine's part: loads each data source of the run's "print" ({name: rows}) into data
 * rows (a "yyyy-MM-dd" text as a date, null as empty, anything else as text), hands them to the
 * print plug-ins' afterLoadData and gives the rows as the template would print them.
 */
final class PrintRunner {
    private PrintRunner() {
    }

    static Map<String, Object> run(JSONObject run) {
        List<AbstractPrintPlugin> plugins = new ArrayList<>();
        HostRunner.plugins(run).forEach(plugin -> plugins.add((AbstractPrintPlugin) plugin));
        JSONObject customParams = run.getJSONObject("customParams");
        plugins.forEach(plugin -> plugin.setExtParam(customParams != null ? customParams : new JSONObject()));
        Map<String, Object> printed = new LinkedHashMap<>();
        JSONObject dataSources = run.getJSONObject("print");
        for (String dsName : dataSources.keySet()) {
            List<DataRowSet> rows = new ArrayList<>();
            for (Object row : dataSources.getJSONArray(dsName)) {
                DataRowSet rowSet = new DataRowSet();
                ((JSONObject) row).forEach((name, value) -> rowSet.put(name, field(value)));
                rows.add(rowSet);
            }
            AfterLoadDataEvent event = new AfterLoadDataEvent(dsName, rows);
            plugins.forEach(plugin -> plugin.afterLoadData(event));
            JSONArray out = new JSONArray();
            for (DataRowSet rowSet : event.getDataRowSets()) {
                Map<String, Object> values = new LinkedHashMap<>();
                rowSet.getFields().forEach((name, field) -> values.put(name, field.getValue() instanceof Timestamp
                        ? new SimpleDateFormat("yyyy-MM-dd").format(field.getValue()) : field.getValue()));
                out.add(values);
            }
            printed.put(dsName, out);
        }
        return printed;
    }

    private static Field field(Object value) {
        if (value == null) {
            return new NullField();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return new DateTimeField(Timestamp.valueOf(value + " 00:00:00"));
        }
        return new TextField(String.valueOf(value));
    }
}
