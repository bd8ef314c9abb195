/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The values of a row as they are held. */
public interface DataStorage {
    Object getLocalValue(IDataEntityProperty property);
}
