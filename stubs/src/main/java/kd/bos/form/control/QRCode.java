/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

/** A QR code of a URL. */
public class QRCode extends Control {
    public void setUrl(String url) {
        state().put("url", url);
    }
}
