/*
 * Post-processes print template data after each data source loads, choosing the work by the data
 * source name. Sources in NUMBERS are reordered by start and end date, and the education source by
 * admission and graduation date. Each of those then has its end-date field passed to
 * PrintUtils.replaceDate with the localized "至今" text. The entrance-relation source is not
 * reordered; only its end date is passed to replaceDate with a dash. Sources in SORT_MAP are
 * reordered by their single mapped date field, and every reordering replaces the event's row list.
 */
package kd.hr.hspm.formplugin.print;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.formplugin.common.PrintUtils;

/**
 * 打印模板数据加工插件
 */
public class PrintInfoPlugin extends AbstractPrintPlugin {

    private static final Log LOGGER = LogFactory.getLog(PrintInfoPlugin.class);
    /**
     * 同类多条数据字段值排序
     */
    private final String[] PROP_NAME = {"startdate", "enddate"};

    /**
     * Sort keys for the education source; as with PROP_NAME, index 1 is the field handed to
     * replaceDate after sorting.
     */
    private final String[] PEREDUEXP_PROP = {"admissiondate", "gradutiondate"};

    /**
     * Source names sorted by PROP_NAME; filled once in the static block and exposed only as an
     * unmodifiable view.
     */
    private static final Set<String> NUMBERS;

    /**
     * Maps a source name to the one date field its rows are sorted by; these sources get no date
     * text replacement.
     */
    private static final Map<String, String> SORT_MAP = ImmutableMap.<String, String>builder()
            .put("hrpi_perrprecord", "rewarddate")
            .put("hrpi_perprotitle", "awardtime")
            .put("hrpi_perpractqual", "registratedate")
            .put("hrpi_perocpqual", "registratedate")
            .build();

    static {
        Set<String> lySet = Sets.newHashSet();
        lySet.add("hrpi_laborrelrecord");
        lySet.add("hrpi_empjobrel");
        lySet.add("hrpi_empposorgrel");
        lySet.add("hrpi_projectmemrecord");
        lySet.add("hrpi_preworkexp");
        lySet.add("hrpi_empproexp");
        NUMBERS = Collections.unmodifiableSet(lySet);
    }

    @Override
    public void setExtParam(Map<String, Object> extParam) {
        super.setExtParam(extParam);
    }

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
        List<DataRowSet> dataRowSets = evt.getDataRowSets();
        String dyName = evt.getDataSource().getDsName();
        LOGGER.info("PrintInfoPlugin_dyName:{}", dyName);
        // Runs only when the source has rows; an empty or null list keeps the event's rows as
        // loaded.
        if(NUMBERS.contains(dyName) && !CollectionUtils.isEmpty(dataRowSets)) {
            sortData(evt, dataRowSets, dyName, PROP_NAME);
        }
        if(HRStringUtils.equals("hrpi_pereduexp", dyName)) {
            sortData(evt, dataRowSets, dyName, PEREDUEXP_PROP);
        }
        if(HRStringUtils.equals("hrpi_empentrel", dyName)) {
            // PROP_NAME[1] is "enddate"; this source keeps its loaded order.
            PrintUtils.replaceDate(dataRowSets, PROP_NAME[1], "-");
        }
        if(SORT_MAP.containsKey(dyName) && !CollectionUtils.isEmpty(dataRowSets)) {
            // Single-field overload of getSortList; its result replaces the rows the event
            // carries.
            List<DataRowSet> newDataRowSets = PrintUtils.getSortList(dataRowSets, SORT_MAP.get(dyName), dyName);
            evt.setDataRowSets(newDataRowSets);
        }

    }

    /**
     * Sorts first, then applies replaceDate to the sorted list rather than the original, and sets
     * that list on the event; props must hold at least two entries because props[1] is read.
     */
    private void sortData(AfterLoadDataEvent evt, List<DataRowSet> dataRowSets, String dyName, String[] props){
        // 排序
        List<DataRowSet> newDataRowSets = PrintUtils.getSortList(dataRowSets, props, dyName);
        // 替换日期格式
        PrintUtils.replaceDate(newDataRowSets, props[1], ResManager.loadKDString("至今", "PrintInfoPlugin_0", "hr-hspm-formplugin", new Object[0]));
        evt.setDataRowSets(newDataRowSets);
    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
    }
}
