/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends BasedataField {
}
