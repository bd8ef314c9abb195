/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.metadata;

/** A property holding a plain value, not a row or rows. */
public interface ISimpleProperty extends IDataEntityProperty {
}
