/*
 * Builds the admin-org tree on the left of a person-file F7 list and turns a node click into a
 * filter on affiliateadminorg.id. If any IERManFileF7TreeListExt extension plugins are registered,
 * they supply the org set for the current node. Otherwise the template's full org boid list is
 * used directly.
 */
package kd.hr.hspm.formplugin.web.ermanfile;

import java.util.List;
import java.util.Set;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;
import kd.sdk.hr.hrmp.hrpi.extpoint.F7TreeExtParam;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.ermanfile.IERManFileF7TreeListExt;

/**
 * @description 个人档案树列表插件
 */
public class ErmanFileF7LeftTreeListPlugin extends AdminOrgTreeListTemplate {

    private static final Log LOGGER = LogFactory.getLog(ErmanFileF7LeftTreeListPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    public ErmanFileF7LeftTreeListPlugin() {
        // The tree model uses the admin org structure and the admin main entity as its dynamic
        // entities.
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(),
                OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(), true, Boolean.TRUE, false));
    }

    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent filterEvent) {
        // Fetched before the extension check so that extensions receive the same list inside
        // F7TreeExtParam.
        List<Long> allOrgBoIdList = super.getAllOrgBoIdListFast();
        // 存在扩展实现类时走扩展逻辑
        if (!CollectionUtils.isEmpty(getPluginProxy().getPlugins())) {
            return getExtQFilter(allOrgBoIdList);
        }
        if (allOrgBoIdList == null) {
            // A null org list returns no filter.
            LOGGER.info("buildNodeClickFilter,allOrgBoIdList is null.");
            return null;
        }
        return new QFilter("affiliateadminorg.id", "in", allOrgBoIdList);
    }

    /**
     * 获取扩展插件
     */
    private HRPluginProxy<IERManFileF7TreeListExt> getPluginProxy() {
        // A new proxy is built on each call, so the plugin check and the callReplace call use
        // separate proxy instances.
        return new HRPluginProxy<>(null, IERManFileF7TreeListExt.class,
                IERManFileF7TreeListExt.class.getName(), null);
    }

    /**
     * ext逻辑
     *
     * @param allOrgBoIdList 行政组织
     */
    private QFilter getExtQFilter(List<Long> allOrgBoIdList) {
        Object currentNodId = getTreeModel().getCurrentNodeId();
        QFilter qFilter = null;
        // Returns no filter when the tree has no current node.
        if (currentNodId == null) {
            return null;
        }
        Long nodeId = Long.valueOf(currentNodId.toString());
        // One-element array so the lambda can hand the extension's result back out of callReplace.
        Set<Long>[] orgSet = new Set[]{null};
        F7TreeExtParam f7TreeExtParam = new F7TreeExtParam(nodeId, allOrgBoIdList);
        getPluginProxy().callReplace(service -> {
            IERManFileF7TreeListExt ext = ((IERManFileF7TreeListExt) service);
            LOGGER.info(String.format("proxy plugin: %s", ext.getClass()));
            orgSet[0] = ext.getOrgSetByCurrentNode(f7TreeExtParam);
            return null;
        });
        // A null or empty set from the extension yields a null filter.
        if (!CollectionUtils.isEmpty(orgSet[0])) {
            qFilter = new QFilter("affiliateadminorg.id", "in", orgSet[0]);
        }
        return qFilter;
    }
}
