/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.plugin;

/** A plug-in of a form shown on a mobile client. */
public class AbstractMobFormPlugin extends AbstractFormPlugin {
}
