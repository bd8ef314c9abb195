/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

/** The design metadata of an entity: its fields. */
public class EntityMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
