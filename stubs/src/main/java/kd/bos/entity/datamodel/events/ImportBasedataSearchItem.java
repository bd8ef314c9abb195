/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.datamodel.events;

/** The base data entity that an import looked values up in. */
public class ImportBasedataSearchItem {
    private final String entityNumber;

    public ImportBasedataSearchItem(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
