/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.list.ListShowParameter;

/** A base data F7 list is about to open from a control: its controller may add filters. */
public class BaseDataCustomControllerEvent extends EventObject {
    private final ListShowParameter listShowParameter;

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter) {
        super(source);
        this.listShowParameter = listShowParameter;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }
}
