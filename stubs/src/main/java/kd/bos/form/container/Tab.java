/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

/** A tab control: selecting a page tells the listeners. */
public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public void selectTab(String tabKey) {
        ((FormView) getView()).state(getKey()).put("selected", tabKey);
        ((FormView) getView()).state(getKey()).remove("active");
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        tabSelectListeners.forEach(listener -> listener.tabSelected(event));
    }

    public void activeTab(String tabKey) {
        ((FormView) getView()).state(getKey()).put("active", tabKey);
    }

    /** The page shown: the last one activated or selected, else the first. */
    public String getCurrentTab() {
        Map<String, Object> state = ((FormView) getView()).state(getKey());
        Object current = state.containsKey("active") ? state.get("active") : state.get("selected");
        return current != null ? (String) current : getItems().get(0).getKey();
    }
}
