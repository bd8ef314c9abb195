/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** A flex panel drawn at runtime, with the controls it holds. */
public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setWrap(boolean wrap) {
        set("wrap", wrap);
    }

    public void setDirection(String direction) {
        set("direction", direction);
    }

    public void setAlignItems(String alignItems) {
        set("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        set("justifyContent", justifyContent);
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }

    public Control buildRuntimeControl() {
        Container container = (Container) super.buildRuntimeControl();
        items.forEach(item -> container.getItems().add(item.buildRuntimeControl()));
        return container;
    }

    protected Control newControl() {
        return new Container();
    }
}
