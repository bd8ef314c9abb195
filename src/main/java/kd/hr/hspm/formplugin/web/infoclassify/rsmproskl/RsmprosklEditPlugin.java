package kd.hr.hspm.formplugin.web.infoclassify.rsmproskl;

import kd.sdk.hr.hspm.formplugin.infoclassify.InfoClassifyEditPlugin;

/**
 * hspm 专业技能
 */
public class RsmprosklEditPlugin extends InfoClassifyEditPlugin {
}
