/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/**
 * A filter grid over a query entity: the fields a user may filter on, each a column with its
 * caption (the field's display name until a plug-in changes it), and the rows the user filled in.
 */
public class FilterGrid extends Control {
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();
    private String entityNumber;

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterFieldKeys(List<String> keys) {
        Map<String, String> captions = new LinkedHashMap<>();
        for (QuerySelectField field : ((QueryEntityType) EntityMetadataCache.getDataEntityType(entityNumber)).getSelectFields()) {
            captions.put(field.getAlias(), field.getLocaleDisplayName().getLocaleValue());
        }
        filterColumns.clear();
        for (String key : keys) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", key);
            column.put("fieldCaption", captions.getOrDefault(key, key));
            filterColumns.add(column);
        }
        state().put("filterColumns", filterColumns);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    /** What a user filled in. */
    public static class FilterGridState {
        private final FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
