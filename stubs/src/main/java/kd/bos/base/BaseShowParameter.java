/* Stand-in of the host platform, for running the module here. */
package kd.bos.base;

import kd.bos.form.FormShowParameter;

/** What a base data form is opened with; its page id names the view it opens as. */
public class BaseShowParameter extends FormShowParameter {
    private static int pages;

    private final String pageId = "basepage" + (++pages);
    private boolean sendToClient;

    public String getPageId() {
        return pageId;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }
}
