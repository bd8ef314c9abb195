/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field<Object> {

    public void setExtendName(String extendName) {
        set("extendName", extendName);
    }

    public void setMaxAtmCount(int maxAtmCount) {
        set("maxAtmCount", maxAtmCount);
    }

    public void setMaxAtmSize(int maxAtmSize) {
        set("maxAtmSize", maxAtmSize);
    }
}
