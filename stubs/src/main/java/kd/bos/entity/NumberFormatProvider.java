/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity;

/** How numbers are formatted on export; the stand-in keeps them as they are. */
public class NumberFormatProvider {
}
