/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
