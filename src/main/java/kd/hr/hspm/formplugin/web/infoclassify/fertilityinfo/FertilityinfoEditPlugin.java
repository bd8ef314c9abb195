package kd.hr.hspm.formplugin.web.infoclassify.fertilityinfo;

import kd.sdk.hr.hspm.formplugin.infoclassify.InfoClassifyEditPlugin;

/**
 * Edit plugin for this info class; adds nothing to InfoClassifyEditPlugin.
 */
public class FertilityinfoEditPlugin extends InfoClassifyEditPlugin {

}
