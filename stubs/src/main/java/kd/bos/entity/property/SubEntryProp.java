/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

/** An entry inside a row of another entry: each row of the parent holds its own rows. */
public class SubEntryProp extends EntryProp {
}
