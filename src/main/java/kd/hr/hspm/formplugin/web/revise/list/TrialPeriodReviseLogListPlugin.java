/*
 * Extends the person revision log list with a probation period column. Each override calls super
 * first, so the parent's change summaries are still built and its reviseabstract column is still
 * filled. beforePackageData then joins each row's probation count and unit word into one text and
 * caches it by log id in idVsTrialStrMap. packageData writes that text into the tralperiod column.
 */
package kd.hr.hspm.formplugin.web.revise.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;

/**
 * 试用期修订日志列表插件
 */
public class TrialPeriodReviseLogListPlugin extends PersonReviseLogListPlugin {
    /**
     * Holds the probation text by log id. It is filled in beforePackageData and read in
     * packageData, and like the parent's summary map it keeps entries across pages.
     */
    Map<Long, String> idVsTrialStrMap = Maps.newHashMapWithExpectedSize(20);

    /**
     * Maps probationunit codes 1, 2 and 3 to localized unit words. It is filled once in the
     * constructor.
     */
    Map<String, String> trialPeriodMap = Maps.newHashMapWithExpectedSize(3);

    public TrialPeriodReviseLogListPlugin() {
        super();
        trialPeriodMap.put("1", ResManager.loadKDString("个月", "HisLineImportValidator_04", "hrmp-hbp-opplugin", new Object[0]));
        trialPeriodMap.put("2", ResManager.loadKDString("周", "HisLineImportValidator_04", "hrmp-hbp-opplugin", new Object[0]));
        trialPeriodMap.put("3", ResManager.loadKDString("天", "HisLineImportValidator_04", "hrmp-hbp-opplugin", new Object[0]));
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageDataCol = e.getPageData();
        for (DynamicObject pageData : pageDataCol) {
            long id = pageData.getLong("id");
            // Rows without a revisebo reference get no entry, so their tralperiod cell receives
            // null.
            if (Objects.isNull(pageData.getDynamicObject("revisebo"))) {
                continue;
            }
            int probation = pageData.getDynamicObject("revisebo").getInt("probation");
            String probationUnit = trialPeriodMap.get(pageData.getDynamicObject("revisebo").getString("probationunit"));
            // The count is written directly before the unit word: probation 3 with unit code 1
            // gives 3 followed by the month word.
            String trialPeriodStr = probation + probationUnit;
            this.idVsTrialStrMap.put(id, trialPeriodStr);
        }

    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        Object source = e.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc colum = (DynamicTextColumnDesc) e.getSource();
            // The key differs from the parent's reviseabstract, so each column event is filled by
            // at most one of the two checks.
            if ("tralperiod".equals(colum.getKey())) {
                Long id = e.getRowData().getLong("id");
                e.setFormatValue(this.idVsTrialStrMap.get(id));
            }
        }
    }

    @Override
    protected List<String> getFixColumn() {

        List<String> list = Lists.newArrayListWithExpectedSize(16);
        list.add("fseq");
        list.add("revisebo.person.name");
        list.add("revisebo.person.number");
        // tralperiod is not a revisebo path but the dynamic column that packageData fills from
        // idVsTrialStrMap.
        list.add("tralperiod");
        list.add("revisebo.realregulardate");
        list.add("revisebo.regstatus");
        list.add("revisebo.startdate");
        list.add("revisebo.enddate");
        return list;
    }
}
