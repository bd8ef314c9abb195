/*
 * List plugin whose packageData override is empty and does not call super, so the base class's
 * data packaging never runs.
 */
package kd.hr.hspm.formplugin.web.ermanfile;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class CommonSortListPlugin extends AbstractListPlugin{


    /**
     * 打包数据时不做任何处理
     */
    @Override
    public void packageData(PackageDataEvent e) {
    }
}
