/* Stand-in of the host platform, for running the module here. */
package kd.bos.list.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterScheme;

import host.Host;

/** Reads the saved filter schemes of a form: the store's rows of "bos_filterscheme" (formid, scheme). */
public class SchemeQuery {
    public List<FilterScheme> getSchemeList(String formId) {
        List<FilterScheme> schemes = new ArrayList<>();
        for (Map<String, Object> row : Host.current().store().rows("bos_filterscheme")) {
            if (formId.equals(row.get("formid"))) {
                schemes.add(new FilterScheme((String) row.get("scheme")));
            }
        }
        return schemes;
    }
}
