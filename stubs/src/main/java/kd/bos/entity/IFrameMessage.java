/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity;

/** A message posted to the page an IFrame shows. */
public class IFrameMessage {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
