/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity;

/** The type of an entry's rows. */
public class EntryType extends EntityType {
}
