/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The edit control of a multi base data field. */
public class MulBasedataEdit extends BasedataEdit {
    public IDataEntityProperty getProperty() {
        return getView().getModel().getDataEntity().getDynamicObjectType().getProperties().get(getKey());
    }
}
