package kd.hr.hspm.formplugin.web.infoclassify.familymemb;

import kd.sdk.hr.hspm.formplugin.infoclassify.InfoClassifyEditPlugin;

/**
 * @Description 家庭成员 InfoClass 编辑插件
 */
public class FamilymembEditPlugin extends InfoClassifyEditPlugin {

}
