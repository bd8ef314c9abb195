package kd.hr.hspm.formplugin.web.infoclassify.familymemb;

import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyEditPlugin;

/**
 * @Description 家庭成员 InfoClass 编辑插件
 */
public class FamilymembEditPlugin extends InfoClassifyEditPlugin {

}
