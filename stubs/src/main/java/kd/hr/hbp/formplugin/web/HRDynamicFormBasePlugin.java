/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The HR base of form plug-ins. */
public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
