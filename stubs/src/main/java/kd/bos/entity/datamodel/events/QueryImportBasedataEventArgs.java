/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

/** On import: the ids found per base data entity, which a plug-in may replace in place. */
public class QueryImportBasedataEventArgs {
    private final Map<ImportBasedataSearchItem, List<Object>> searchResult;

    public QueryImportBasedataEventArgs(Map<ImportBasedataSearchItem, List<Object>> searchResult) {
        this.searchResult = searchResult;
    }

    public Map<ImportBasedataSearchItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}
