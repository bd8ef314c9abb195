/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The rows of the last page a list data provider read. */
public class QueryResult {
    private DynamicObjectCollection collection;

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }
}
