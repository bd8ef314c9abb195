/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control.events;

/** Before a toolbar item's click is handled; a plug-in may cancel it. */
public class BeforeItemClickEvent extends ItemClickEvent {
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
