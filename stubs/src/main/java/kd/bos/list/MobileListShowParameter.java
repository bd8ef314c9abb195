/* Stand-in of the host platform, for running the module here. */
package kd.bos.list;

/** What a mobile list is opened with. */
public class MobileListShowParameter extends ListShowParameter {
    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        getListFilterParameter().getQFilters().clear();
        getListFilterParameter().getQFilters().addAll(listFilterParameter.getQFilters());
    }
}
