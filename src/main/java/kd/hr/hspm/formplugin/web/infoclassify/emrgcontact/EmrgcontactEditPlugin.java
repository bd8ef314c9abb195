package kd.hr.hspm.formplugin.web.infoclassify.emrgcontact;

import kd.sdk.hr.hspm.formplugin.infoclassify.InfoClassifyEditPlugin;

/**
 * @Description 紧急联系人 InfoClass 编辑插件
 */
public class EmrgcontactEditPlugin extends InfoClassifyEditPlugin {

}
