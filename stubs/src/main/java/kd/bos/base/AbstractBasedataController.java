/* Stand-in of the host platform, for running the module here. */
package kd.bos.base;

import java.io.Serializable;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

/** The controller a base data entity names in its metadata ("controller"): it builds the F7 list's core filters. */
public class AbstractBasedataController implements Serializable {
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
