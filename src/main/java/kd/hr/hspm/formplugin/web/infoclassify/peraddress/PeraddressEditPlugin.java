package kd.hr.hspm.formplugin.web.infoclassify.peraddress;

import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyEditPlugin;

/**
 * @Description 员工地址 InfoClass 编辑插件
 */
public class PeraddressEditPlugin extends InfoClassifyEditPlugin {

}
