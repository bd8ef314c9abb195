/*
 * Chooses the list data provider for each entity from its release info: a KSQL provider, an ES
 * provider, or null for any other source type, which is logged as ALGO. After binding it turns on
 * paging and stops select-all on the "billlistap" list control, and it marks every operation with
 * "byList" set to true before it runs. Subclasses can change the KSQL config and the KSQL provider
 * through two protected hooks.
 */
package kd.hr.hspm.formplugin.web.infoclassify.basic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.business.service.query.es.EsListDataProvider;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.hr.hbp.business.servicehelper.EntityReleaseInfoService;
import kd.hr.hbp.common.enums.query.EnumQueryEntityDatasourceType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.export.HRMultiEntityExportPlugin;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;

/**
 * @description 分类信息维护查询页面
 */
@Deprecated
public class InfoClassifyQueryListPlugin extends HRMultiEntityExportPlugin {
    private static final Log LOGGER = LogFactory.getLog(QueryListPlugin.class);
    //默認導出條數-超過需要分批導出
    private static final int DEFAULT_EXPORT_LIMIT = 10000;

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The entity id comes from the BillList that raised the event and replaces whatever
        // provider the parent set.
        String entityId = ((BillList) args.getSource()).getEntityId();
        args.setListDataProvider(listDataProvider(entityId));
    }

    private ListDataProvider listDataProvider(String entityNum) {
        DynamicObject entityReleaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName(entityNum);
        // When no release info exists for the entity, null is passed as the provider.
        if (entityReleaseInfo == null) {
            return null;
        }
        // Source type, KSQL query mode and the union flag all come from the release record and are
        // logged only at info level.
        String dataSourceTypeStr = entityReleaseInfo.getString("datasourcetype");// 数据源类型
        String ksqlQueryType = entityReleaseInfo.getString("ksqlquerytype"); // KSQL查询类型
        boolean ksqlUseUnion = entityReleaseInfo.getBoolean("ksqluseunion"); // KSQL是否使用union
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("HR QueryListPlugin dataSourceTypeStr:" + dataSourceTypeStr
                + ", ksqlQueryType:" + ksqlQueryType
                + ", ksqlUseUnion:" + ksqlUseUnion
            );
        }

        // The KSQL config comes from the setCustomKSqlConfig hook, which returns null unless
        // overridden.
        return getListDataProvider(getView(), dataSourceTypeStr, setCustomKSqlConfig(), ksqlQueryType, ksqlUseUnion);
    }

    /**
     * 通过数据源类型获取数据提供器，如果是KSQL会获取KSQL数据提供器，如果是ES会获取ES的数据提供器，其余返回null
     *
     * @param dataSourceType 数据源类型
     * @return 列表数据提供器
     */
    public ListDataProvider getListDataProvider(IFormView formView, String dataSourceType, KsqlConfig ksqlConfig, String ksqlQueryType, boolean ksqlUseUnion) {
        Object dataProvider = null;
        // Source type is matched case-insensitively; for KSQL a null config becomes a new
        // KsqlConfig, and a query type of "IDQUERY" selects "PKSQL" while any other value, null
        // included, selects "FULLSQL".
        if (HRStringUtils.equalsIgnoreCase(EnumQueryEntityDatasourceType.KSQL.getType(), dataSourceType)) {
            if (ksqlConfig == null) {
                ksqlConfig = new KsqlConfig();
            }
            String queryType = "FULLSQL";
            if (HRStringUtils.equals(ksqlQueryType, "IDQUERY")) {
                queryType = "PKSQL";
            }
            dataProvider = ksqlListDataProvider(formView, ksqlConfig, ksqlUseUnion, queryType);
        } else if (HRStringUtils.equalsIgnoreCase(EnumQueryEntityDatasourceType.ES.getType(), dataSourceType)) {
            // ES providers are keyed only by the page id.
            dataProvider = new EsListDataProvider(formView.getPageId());
        }
        else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("HR ListDataProvider use ALGO");
            }
        }
        // Casting null is allowed, so unmatched source types return null.
        return (ListDataProvider) dataProvider;
    }

    protected KsqlListDataProvider ksqlListDataProvider(IFormView formView, KsqlConfig ksqlConfig, boolean ksqlUseUnion, String queryType) {
        // The last constructor argument is always true here; override this method to substitute a
        // different KSQL provider.
        return new KsqlListDataProvider(formView, ksqlConfig, queryType, ksqlUseUnion, true);
    }

    /**
     * 自定义KSQL配置
     */
    protected KsqlConfig setCustomKSqlConfig() {
        // Returning null makes getListDataProvider fall back to a default KsqlConfig.
        return null;
    }



    /**
     * 列表控件启用翻页并禁止全选所有行
     */

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> mapBillListAp = new HashMap<>();
        // Paging is enabled and select-all suppressed by updating the metadata of the "billlistap"
        // control.
        mapBillListAp.put("enabledChangePage", true);
        mapBillListAp.put("suppressSelectAllRows", true);
        this.getView().updateControlMetadata("billlistap", mapBillListAp);
    }

    /**
     * 操作参数标记为按列表执行
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        Map<String, Object> parameter = operate.getParameter();
        // Marks every operation as run by list; InfoClassifyListPlugin later sets this to false
        // for its export operations.
        parameter.put("byList", true);
        operate.setParameter(parameter);
    }
}
