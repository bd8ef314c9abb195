/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A report column that shows a combo value by its item's caption. */
public class ComboReportColumn extends ReportColumn {
    private List<ValueMapItem> comboItems;

    public void setComboShowStyle(int showStyle) {
        settings().put("comboShowStyle", showStyle);
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
