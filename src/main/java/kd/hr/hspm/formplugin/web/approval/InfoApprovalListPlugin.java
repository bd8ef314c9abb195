/*
 * Replaces the display text of the person.name list column with the localized "%s的人员档案信息变更申请"
 * phrase filled with the row's person name.
 */
package kd.hr.hspm.formplugin.web.approval;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

public class InfoApprovalListPlugin extends AbstractListPlugin {
    @Override
    public void packageData(PackageDataEvent dataEvent) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)dataEvent.getSource();
        String fieldKey = columnDesc.getFieldKey();
        if("person.name".equals(fieldKey)){
            String pName = dataEvent.getRowData().getString("person.name");
            // An empty or null name becomes "", so the phrase is shown without a name rather than
            // with "null".
            if(HRStringUtils.isEmpty(pName))
                pName = "";
            dataEvent.setFormatValue(String.format(ResManager.loadKDString("%s的人员档案信息变更申请","InfoApprovalListPlugin_0", "hr-hspm-formplugin", new Object[0]), pName));
        }
    }
}
