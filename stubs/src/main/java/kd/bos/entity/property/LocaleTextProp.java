/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

/** A multi-language text, held as an OrmLocaleValue. */
public class LocaleTextProp extends TextProp {
}
