/* Stand-in of the host platform, for running the module here. */
package kd.bos.ext.hr.metadata.field;

import kd.bos.metadata.entity.businessfield.BasedataField;

public class QueryField extends BasedataField {
    public void setBaseEntityNumber(String baseEntityNumber) {
        set("baseEntityNumber", baseEntityNumber);
    }
}
