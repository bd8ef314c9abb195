/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

/** The grid of a sub-entry: it shows the rows of the parent entry's selected row. */
public class SubEntryGrid extends EntryGrid {
}
