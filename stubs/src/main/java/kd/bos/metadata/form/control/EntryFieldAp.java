/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.control;

/** A column of an entry grid drawn at runtime. */
public class EntryFieldAp extends FieldAp {
}
