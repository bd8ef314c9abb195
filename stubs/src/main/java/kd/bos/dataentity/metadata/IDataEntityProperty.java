/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    Object getValue(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
    LocaleString getDisplayName();
}
