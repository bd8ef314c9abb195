/* Stand-in of the host platform, for running the module here. */
package kd.bos.orm;

import host.Host;

/** Ids for new rows, from the run's store. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Host.current().store().genLongId();
    }
}
