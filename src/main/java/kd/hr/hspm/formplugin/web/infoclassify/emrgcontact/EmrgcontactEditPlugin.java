package kd.hr.hspm.formplugin.web.infoclassify.emrgcontact;

import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyEditPlugin;

/**
 * @Description 紧急联系人 InfoClass 编辑插件
 */
public class EmrgcontactEditPlugin extends InfoClassifyEditPlugin {

}
