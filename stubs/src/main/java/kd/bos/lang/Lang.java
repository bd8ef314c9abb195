/* Stand-in of the host platform, for running the module here. */
package kd.bos.lang;

/** The languages of a request; the stand-in has one. */
public enum Lang {
    zh_CN
}
