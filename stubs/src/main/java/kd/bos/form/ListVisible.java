/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

/** Where a list column shows, as flags: 1 the list, 2 the lookup list. */
public enum ListVisible {
    LIST(1), LOOKUP(3);

    private final int visible;

    ListVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }
}
