/* Stand-in of the host platform, for running the module here. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;

import host.Host;

/** Reads a list's rows from the run's store: the entity's rows that pass the filters, in order. */
public class ListDataProvider {
    private QueryBuilder queryBuilder;
    private ListView listView;
    private final QueryResult queryResult = new QueryResult();

    void prepare(ListView listView, QueryBuilder queryBuilder) {
        this.listView = listView;
        this.queryBuilder = queryBuilder;
    }

    public ListView getListView() {
        return listView;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** Readies the query of the page; the stand-in's store needs nothing. */
    public void initContext(int start, int limit) {
    }

    /** The filters the rows are read with: the list's, which a provider may change. */
    public List<QFilter> getQFilters() {
        return new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = Host.current().store().query(queryBuilder.getEntityName(), getQFilters().toArray(new QFilter[0]));
        host.Store.sort(rows, queryBuilder.getOrderBy());
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        queryResult.setCollection(page);
        return page;
    }
}
