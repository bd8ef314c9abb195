/*
 * Narrows a query list of employee files: to the base list filters it adds businessstatus equal to
 * "1" and a file type number from the fixed NUMBERS list.
 */
package kd.hr.hspm.formplugin.web.ermanfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;

public class PrintFileBaseListPlugin extends QueryListPlugin implements ItemClickListener {

    private static final Log LOGGER = LogFactory.getLog(PrintFileBaseListPlugin.class);
    /**
     * Seven file-type numbers; a file is listed only if its filetype.number is one of them.
     */
    private static final List<String> NUMBERS = Arrays.asList("1010_S", "1050_S", "1060_S", "1070_S", "1110_S", "1150_S", "1190_S");

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // The custom filters are added to the list that super.setFilter filled, so both sets apply
        // together.
        setFilterEvent.getQFilters().addAll(custQFilters());
    }

    private List<QFilter> custQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("businessstatus", "=", "1"));
        list.add(new QFilter("filetype.number", "in", NUMBERS));
        LOGGER.info(" PrintFileBaseListPlugin custQFilters {}", list);
        // Both filters are built just above, so removing nulls leaves the list unchanged.
        return list.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }
}
