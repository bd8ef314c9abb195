/*
 * Adds nothing; all edit behavior comes from InfoClassifyEditPlugin.
 */
package kd.hr.hspm.formplugin.web.infoclassify.fertilityinfo;

import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyEditPlugin;

public class FertilityinfoEditPlugin extends InfoClassifyEditPlugin {

}
