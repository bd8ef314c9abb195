/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** On import: the ids found per base data entity, which a plug-in may replace in place. */
public class QueryImportBasedataEventArgs extends EventObject {
    private final Map<ImportBasedataSearchItem, List<Object>> searchResult;

    /** The source is the import row (a RowMapper) whose values were looked up. */
    public QueryImportBasedataEventArgs(Object source, Map<ImportBasedataSearchItem, List<Object>> searchResult) {
        super(source);
        this.searchResult = searchResult;
    }

    public Map<ImportBasedataSearchItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}
