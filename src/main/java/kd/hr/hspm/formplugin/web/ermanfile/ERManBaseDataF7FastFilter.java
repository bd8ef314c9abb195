/*
 * Base-data controller that narrows F7 selection lists. It first lets the base controller build
 * its core filter, then appends extra conditions from custQFilters, but only when the event source
 * is a base-data field edit. custQFilters builds a new list on every call, so each event adds its
 * own filter objects to the list filter parameter.
 */
package kd.hr.hspm.formplugin.web.ermanfile;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class ERManBaseDataF7FastFilter extends AbstractBasedataController {

    private static final long serialVersionUID = -3546018816274451291L;
    private static final Log LOGGER = LogFactory.getLog(ERManBaseDataF7FastFilter.class);

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        super.buildBaseDataCoreFilter(event);

        Object source = event.getSource();
        List<QFilter> qFilters = event.getListShowParameter().getListFilterParameter().getQFilters();

        // 仅对基础资料字段追加过滤条件
        if (source instanceof BasedataEdit) {
            // addAll changes the show parameter's own filter list in place, so the added condition
            // takes effect without any return value.
            qFilters.addAll(custQFilters());
        }
    }

    /**
     * 人员档案查看F7静态过滤条件（只过滤到已启用的即可）
     */
    private List<QFilter> custQFilters() {
        List<QFilter> list = new ArrayList<>();
        // Only records whose businessstatus equals the string 1 pass, which the method's Javadoc
        // describes as enabled records.
        list.add(new QFilter("businessstatus",
                "=", "1"));

        LOGGER.info(" ERManBaseDataF7FastFilter custQFilters {}", list);
        return list.stream().filter(val -> val != null).collect(Collectors.toList());
    }
}
