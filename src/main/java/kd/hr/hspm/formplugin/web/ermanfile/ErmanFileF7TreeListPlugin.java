/*
 * Serves an F7 person-file list with an admin-org tree. Clicking any node except the root lists
 * files whose affiliateadminorg is that node or an org under it. The orgs under it are found by
 * structlongnumber prefix among current, initialized structure rows with data status 1 or 2. The
 * filter panel is also adjusted. Its first common column loses its default, the file-type column
 * gets permitted file types as combo items (at most 100), and the file-type F7 is narrowed to
 * permitted, enabled records.
 */
package kd.hr.hspm.formplugin.web.ermanfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;
import kd.hr.hspm.formplugin.web.schedule.service.PermissionService;

public class ErmanFileF7TreeListPlugin extends AdminOrgTreeListTemplate {

    /**
     * Org field used to look up the clicked node's structure row.
     */
    private static final String FIELDORGID = "adminorg.id";
    /**
     * 档案类型
     */
    private static final String HSPM_ERFILETYPE = "hspm_erfiletype";
    /**
     * 档案类型名称
     */
    private static final String FILETYPE_NAME = "filetype.name";
    /**
     * 档案类型ID
     */
    private static final String FILETYPE_ID = "filetype.id";

    private static final Log LOGGER = LogFactory.getLog(ErmanFileF7TreeListPlugin.class);


    public ErmanFileF7TreeListPlugin() {
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(),
                OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(), Boolean.TRUE, Boolean.TRUE, false));
    }

    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent filterEvent) {
        String focusNodeId = filterEvent.getNodeId().toString();
        QFilter nodeClicFilter = null;
        // Clicking the root returns null, so the list stays unrestricted by org.
        if (!getTreeModel().getRoot().getId().equals(focusNodeId)) {
            // 当前聚焦节点组织的下级行政组织
            QFilter cFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter iFilter = new QFilter("initstatus", "=", "2");
            List<String> dataStatusList = new ArrayList<>();
            dataStatusList.add("1");
            dataStatusList.add("2");
            QFilter dFilter = new QFilter("datastatus", "in", dataStatusList);

            QFilter focusNodeFilter = new QFilter(FIELDORGID, "=", Long.valueOf(focusNodeId));
            // Reads only the clicked node's structlongnumber, which is the prefix for the subtree
            // query.
            DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOne("structlongnumber", new QFilter[]{focusNodeFilter, cFilter, iFilter, dFilter});
            String focusNodeLongNumber = (String) focusNodeDy.get("structlongnumber");
            // A prefix match. For example, a node number "100" gives "100%", which matches the
            // node's own row and every row whose number starts with "100".
            QFilter filter = new QFilter("structlongnumber", "like", focusNodeLongNumber + "%");
            DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg.id adminorg", new QFilter[]{filter, cFilter, iFilter, dFilter}, null);
            Set<Long> ids = new HashSet<>(dyColl.size());
            // The clicked node is added explicitly. Because this is a Set, the node reappearing in
            // the query result adds no duplicate.
            ids.add(Long.valueOf(focusNodeId));
            int size = dyColl.size();
            for (int idx = 0; idx < size; idx++) {
                ids.add(dyColl.get(idx).getLong("adminorg"));
            }
            nodeClicFilter = new QFilter("affiliateadminorg.id", "in", ids);
        }
        return nodeClicFilter;
    }

    /**
     * 列表权限控制字段
     */
    protected String getListPermProKey() {
        // List permission is checked against the affiliateadminorg field.
        return "affiliateadminorg";
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Clears the default values of the first common filter column, so this expects at least
        // one common column.
        commonFilterColumns.get(0).setDefaultValues(new Object[0]);
        //设置档案类型前端进行检索
        FilterColumn filterColumn = args.getFilterColumn(FILETYPE_NAME);
        if (filterColumn != null) {
            LOGGER.info("filterContainerInitStart,field=={}", FILETYPE_NAME);
            // Permitted file-type records. Combo items are filled only when this result is
            // non-null.
            DynamicObject[] baseDataDys = PermissionService.getBaseDataDys(HSPM_ERFILETYPE, true);
            if (baseDataDys != null) {
                LOGGER.info("baseDataDys,size=={}", baseDataDys.length);
                // Both column types get the same items; only the cast differs.
                if (filterColumn instanceof SchemeBaseDataFilterColumn) {
                    ((SchemeBaseDataFilterColumn)filterColumn).setComboItems(buildComboItems(baseDataDys));
                } else {
                    ((CommonBaseDataFilterColumn)filterColumn).setComboItems(buildComboItems(baseDataDys));
                }
            }
        }
    }

    /**
     * 档案类型F7选择时按权限过滤启用的数据
     * @param args F7选择前事件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Only the file-type id field is narrowed.
        if (FILETYPE_ID.equals(args.getFieldName())) {
            QFilter filter = PermissionService.getBaseDataFilterByOrg(HSPM_ERFILETYPE, true);
            // When the permission filter is null, the F7 keeps the filters it already had.
            if (filter != null) {
                LOGGER.info("filterValue=={}", filter.getValue());
                LOGGER.info("filterContainerBeforeF7SelectStart,field=={}", FILETYPE_ID);
                List<QFilter> qFilterList = new ArrayList<>(2);
                // Status "C" selects enabled records, as the method comment states. setQfilters
                // replaces the list with the permission filter and this one.
                QFilter enableFilter = new QFilter("status", "=","C");
                qFilterList.add(filter);
                qFilterList.add(enableFilter);
                args.setQfilters(qFilterList);
            }
        }
    }

    /**
     * 基础资料下拉，最多构建100项
     * @param dynamicObjects 基础资料数据
     * @return 下拉项
     */
    public static List<ComboItem> buildComboItems(DynamicObject[] dynamicObjects) {
        List<ComboItem> comboItems = new ArrayList<>(100);
        // anyMatch acts as a loop that stops early. The lambda returns true once 100 items exist,
        // so 250 records yield only the first 100 in array order.
        Stream.of(dynamicObjects).anyMatch(dynamicObject -> {
            ComboItem item = new ComboItem();
            // Both the id and the value are the primary key as a string.
            item.setId(String.valueOf(dynamicObject.getPkValue()));
            ILocaleString localeString = dynamicObject.getLocaleString("name");
            // A LocaleString is used as is. Any other ILocaleString is copied into a new
            // LocaleString that keeps only the en, zh_CN and zh_TW values.
            if (localeString instanceof LocaleString) {
                item.setCaption((LocaleString)localeString);
            } else {
                String localeValueEn = localeString.getLocaleValue_en();
                String localeValueZhCn = localeString.getLocaleValue_zh_CN();
                String localeValueZhTw = localeString.getLocaleValue_zh_TW();
                LocaleString caption = new LocaleString();
                caption.setLocaleValue_en(localeValueEn);
                caption.setLocaleValue_zh_CN(localeValueZhCn);
                caption.setLocaleValue_zh_TW(localeValueZhTw);
                item.setCaption(caption);
            }
            item.setValue(String.valueOf(dynamicObject.getPkValue()));
            comboItems.add(item);
            return comboItems.size() >= 100;
        });
        return comboItems;
    }

}
