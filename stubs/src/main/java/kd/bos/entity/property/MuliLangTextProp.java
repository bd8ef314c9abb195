/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

/** A text per language. */
public class MuliLangTextProp extends TextProp {
}
