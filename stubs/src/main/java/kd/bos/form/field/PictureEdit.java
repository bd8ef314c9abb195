/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.field;

/** The edit control of a picture field. */
public class PictureEdit extends FieldEdit {
}
