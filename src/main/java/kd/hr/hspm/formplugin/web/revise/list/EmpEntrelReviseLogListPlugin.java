/*
 * Supplies the column keys for the labour relation revision log list by overriding getFixColumn,
 * and inherits filtering, change summaries and the detail dialog from PersonReviseLogListPlugin.
 */
package kd.hr.hspm.formplugin.web.revise.list;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 劳动关系修订日志列表插件
 */
public class EmpEntrelReviseLogListPlugin extends PersonReviseLogListPlugin {

    @Override
    protected List<String> getFixColumn() {

        // Every key after fseq is a path through the revisebo reference, so it names a field of
        // the revised record rather than of the log row itself.
        List<String> list = Lists.newArrayListWithExpectedSize(16);
        list.add("fseq");
        list.add("revisebo.person.name");
        list.add("revisebo.person.number");
        list.add("revisebo.enterprise.name");
        list.add("revisebo.startdate");
        list.add("revisebo.enddate");
        list.add("revisebo.labrelstatusprd.name");
        list.add("revisebo.laborreltype.name");
        list.add("revisebo.laborrelstatus.name");
        return list;
    }
}
