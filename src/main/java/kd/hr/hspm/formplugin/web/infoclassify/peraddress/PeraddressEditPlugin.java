package kd.hr.hspm.formplugin.web.infoclassify.peraddress;

import kd.sdk.hr.hspm.formplugin.infoclassify.InfoClassifyEditPlugin;

/**
 * @Description 员工地址 InfoClass 编辑插件
 */
public class PeraddressEditPlugin extends InfoClassifyEditPlugin {

}
