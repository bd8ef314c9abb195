/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TipsListener;
import kd.bos.mvc.form.FormView;

/** An image: its url shows in the view. */
public class Image extends Control {
    private final List<TipsListener> tipsListeners = new ArrayList<>();

    public void setUrl(String url) {
        ((FormView) getView()).state(getKey()).put("url", url);
    }

    public void addTipsListener(TipsListener listener) {
        tipsListeners.add(listener);
    }
}
