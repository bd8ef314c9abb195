/*
 * Supplies the column keys for the position and organisation assignment revision log list through
 * the getFixColumn hook, and leaves filtering, summaries and the detail dialog to
 * PersonReviseLogListPlugin.
 */
package kd.hr.hspm.formplugin.web.revise.list;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 人员调配任职经历修订
 */
public class EmpPosOrgRelReviseLogListPlugin extends PersonReviseLogListPlugin {

    @Override
    protected List<String> getFixColumn() {
        List<String> list = Lists.newArrayListWithExpectedSize(16);
        list.add("fseq");
        list.add("revisebo.person.name");
        list.add("revisebo.person.number");
        list.add("revisebo.startdate");
        list.add("revisebo.enddate");
        list.add("revisebo.company.name");
        list.add("revisebo.adminorg.name");
        // apositiontype is the only referenced field here read directly rather than through a
        // .name path.
        list.add("revisebo.apositiontype");
        list.add("revisebo.position.name");
        list.add("revisebo.job.name");
        list.add("revisebo.stdposition.name");
        return list;
    }

}
