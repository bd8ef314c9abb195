/*
 * Mobile counterpart of the approval list: after each bind it hides two containers, and it
 * replaces the person.name column text with the localized change-request phrase filled with the
 * row's person name.
 */
package kd.hr.hspm.formplugin.web.approval;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

public class InfoApprovalMobListPlugin extends AbstractMobListPlugin {
   @Override
   public void afterBindData(EventObject eventObject) {
      super.afterBindData(eventObject);
      // Hides the flexpanelap panel and mtoolbarap toolbar each time data is bound.
      getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap", "mtoolbarap"});
   }

   @Override
   public void packageData(PackageDataEvent dataEvent) {
      AbstractColumnDesc columnDesc = (AbstractColumnDesc)dataEvent.getSource();
      String fieldKey = columnDesc.getFieldKey();
      if("person.name".equals(fieldKey)){
         String pName = dataEvent.getRowData().getString("person.name");
         if(HRStringUtils.isEmpty(pName))
            pName = "";
         // Uses the resource key InfoApprovalListPlugin_0, the one the web list uses, so both
         // lists show the same translated text.
         dataEvent.setFormatValue(String.format(ResManager.loadKDString("%s的人员档案信息变更申请","InfoApprovalListPlugin_0", "hr-hspm-formplugin", new Object[0]), pName));
      }
   }
}
