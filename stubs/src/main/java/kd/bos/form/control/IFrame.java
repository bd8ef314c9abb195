/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import kd.bos.entity.IFrameMessage;

/** A frame showing another page; the view keeps the type of the last message posted to it. */
public class IFrame extends Control {
    public void postMessage(IFrameMessage message) {
        state().put("postMessage", message.getType());
    }
}
