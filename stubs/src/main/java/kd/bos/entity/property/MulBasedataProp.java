/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

/** A reference to several rows of another entity, held as a collection of those rows. */
public class MulBasedataProp extends BasedataProp {
}
