/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.metadata.clr;

import java.util.List;
import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** The properties holding a plain value (no reference, no entry). */
    public List<ISimpleProperty> getSimpleProperties(boolean includeEntry) {
        // In this stub includeEntry is ignored: only this collection's own properties are
        // searched, with base data properties left out.
        List<ISimpleProperty> simple = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof ISimpleProperty && !(property instanceof kd.bos.entity.property.BasedataProp)) {
                simple.add((ISimpleProperty) property);
            }
        }
        return simple;
    }
}
