package kd.hr.hspm.formplugin.web.infoclassify.perhobby;

import kd.sdk.hr.hspm.formplugin.infoclassify.InfoClassifyEditPlugin;

/**
 * 爱好表单插件
 */
public class PerhobbyEditPlugin extends InfoClassifyEditPlugin {
}
