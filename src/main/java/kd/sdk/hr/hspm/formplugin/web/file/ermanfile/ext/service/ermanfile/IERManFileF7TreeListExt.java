package kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.ermanfile;

import java.util.Set;

import kd.sdk.hr.hrmp.hrpi.extpoint.F7TreeExtParam;

/**
 * 人员档案F7组织树的扩展点：由客户实现，按当前节点给出列表的组织范围
 */
public interface IERManFileF7TreeListExt {

    /**
     * 当前节点对应的组织
     *
     * @param param 当前节点与组织树给出的组织
     * @return 组织 id，为空时不按组织过滤
     */
    Set<Long> getOrgSetByCurrentNode(F7TreeExtParam param);
}
