/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The rows of a filter grid's condition. */
public class FilterCondition {
    private final List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
}
