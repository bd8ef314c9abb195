/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;

/** A flex panel drawn at runtime, with the controls it holds. */
public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public FlexPanelAp() {
        super("flexpanel");
    }

    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        put("direction", direction);
    }

    public void setWrap(boolean wrap) {
        put("wrap", wrap);
    }

    public void setAlignItems(String alignItems) {
        put("alignItems", alignItems);
    }

    public void setAlignContent(String alignContent) {
        put("alignContent", alignContent);
    }

    public void setJustifyContent(String justifyContent) {
        put("justifyContent", justifyContent);
    }

    public void setOverflow(String overflow) {
        put("overflow", overflow);
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }
}
