/*
 * List plugin for the person-file list that restricts the rows it shows and installs a custom data
 * provider. setFilter appends fixed conditions to the platform's filter list, and
 * beforeCreateListDataProvider installs ERManFileBaseListDataProvider, so paging and ordering go
 * through that class. After each data binding, afterBindData hides the isshowdisabled control.
 */
package kd.hr.hspm.formplugin.web.ermanfile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class ERManFileBaseListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(ERManFileBaseListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // The conditions are added to the event's own filter list after super.setFilter has run,
        // so they sit alongside any filters the base plugin set.
        qFilters.addAll(custQFilters());
    }

    /**
     * 人员档案自定义过滤
     */
    private List<QFilter> custQFilters() {
        List<QFilter> list = new ArrayList<>();
        // Both conditions are added, so a row must have businessstatus 1 and initstatus 2 to
        // appear.
        list.add(new QFilter("businessstatus",
                "=", "1"));
        list.add(new QFilter("initstatus",
                "=", "2"));

        LOGGER.info(" ERManFileBaseListPlugin custQFilters {}", list);
        return list.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ERManFileBaseListDataProvider());
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 隐藏是否显示被禁用人员档案复选框
        this.getView().setVisible(Boolean.FALSE, "isshowdisabled");
    }
}
