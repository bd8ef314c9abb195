/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

/** The HR base of list plug-ins. */
public class HRDataBaseList extends AbstractListPlugin {
}
