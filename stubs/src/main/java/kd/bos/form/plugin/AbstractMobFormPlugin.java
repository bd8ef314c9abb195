/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.plugin;

import kd.bos.form.events.ContextMenuClickEvent;

/** A plug-in of a form shown on a mobile client. */
public class AbstractMobFormPlugin extends AbstractFormPlugin {
    public void contextMenuClick(ContextMenuClickEvent evt) {
    }
}
