/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * An attachment field: a collection of rows whose "fbasedataid" refers to a bd_attachment row.
 * Attachments are kept in their own table, so the field is no column of its entity's rows.
 */
public class AttachmentProp extends EntryProp {
    private String extendName;

    public AttachmentProp() {
        MainEntityType itemType = new MainEntityType("attachment");
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setBaseEntityId("bd_attachment");
        itemType.registerSimpleProperty(ref);
        setItemType(itemType);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public String getExtendName() {
        return extendName;
    }

    /** A copy with its own item type, so that renaming the copy leaves this field as it is. */
    public Object clone() throws CloneNotSupportedException {
        AttachmentProp copy = new AttachmentProp();
        copy.setName(getName());
        copy.setExtendName(extendName);
        return copy;
    }
}
