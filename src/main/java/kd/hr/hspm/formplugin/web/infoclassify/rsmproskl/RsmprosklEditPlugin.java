package kd.hr.hspm.formplugin.web.infoclassify.rsmproskl;

import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyEditPlugin;

/**
 * hspm 专业技能
 */
public class RsmprosklEditPlugin extends InfoClassifyEditPlugin {
}
