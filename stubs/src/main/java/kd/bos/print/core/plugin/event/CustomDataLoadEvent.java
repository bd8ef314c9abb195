/* Stand-in of the host platform, for running the module here. */
package kd.bos.print.core.plugin.event;

/** A custom data source of the print template is to be loaded. */
public class CustomDataLoadEvent {
}
