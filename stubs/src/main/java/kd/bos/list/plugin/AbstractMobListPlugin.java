/* Stand-in of the host platform, for running the module here. */
package kd.bos.list.plugin;

/** A list plug-in of a mobile list. */
public class AbstractMobListPlugin extends AbstractListPlugin {
}
