package kd.hr.hspm.formplugin.web.infoclassify.perhobby;

import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyEditPlugin;

/**
 * 爱好表单插件
 */
public class PerhobbyEditPlugin extends InfoClassifyEditPlugin {
}
