/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

/** The rows a multi base data field refers to. */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
