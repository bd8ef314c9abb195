/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

/** A reference to an organisation. */
public class OrgProp extends BasedataProp {
}
