/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.formplugin.web;

/** The HR base of edit plug-ins of a bill form. */
public class HRCoreBaseBillEdit extends HRDataBaseEdit {
}
