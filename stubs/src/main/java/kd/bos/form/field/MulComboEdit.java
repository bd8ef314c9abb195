/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

/** A multi-select combo field: its options may be set at runtime. */
public class MulComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        state().put("items", items.stream().map(item -> item.getValue() + "=" + item.getCaption()).collect(Collectors.toList()));
    }
}
