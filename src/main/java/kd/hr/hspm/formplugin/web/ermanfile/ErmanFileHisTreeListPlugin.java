/*
 * Drives an administrative-organization tree list for employee files: it sets up the tree model,
 * filters the list by the clicked organization and limits the file-type filter choices. Two flags
 * are set on the inherited orgTreeModel before the tree is built: include-child comes from the
 * chkincludechild default in form metadata, and history mode is on only when getDateParam returns
 * a date. getDateParam returns a date only when the hspm_ermanfile_queryhis business parameter is
 * true, and then reads the "searchdate" page-cache entry. A node click narrows the list to the
 * organization ids gathered by the template. The file-type filter's combo items and its F7 lookup
 * both come from PermissionService for hspm_erfiletype.
 */
package kd.hr.hspm.formplugin.web.ermanfile;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;
import kd.hr.hpfs.business.service.config.IDevParamConfigService;
import kd.hr.hspm.formplugin.web.schedule.service.PermissionService;

public class ErmanFileHisTreeListPlugin extends AdminOrgTreeListTemplate {
    private static final Log LOGGER = LogFactory.getLog(ErmanFileHisTreeListPlugin.class);

    private static final String HSPM_ERFILETYPE = "hspm_erfiletype";
    private static final String FILETYPE_NAME = "filetype.name";
    private static final String FILETYPE_ID = "filetype.id";

    private static final String HSPM_ERMANFILE_QUERYHIS = "hspm_ermanfile_queryhis";

    public ErmanFileHisTreeListPlugin() {
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(), OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(), null, Boolean.TRUE, false));
    }

    @Override
    public void initialize() {
        super.initialize();
        // Reads the include-child default and fixes history mode once super.initialize has run, so
        // the model is set before any tree event arrives.
        orgTreeModel.setIncludeChild(getDefaultIsInCludeChild());
        orgTreeModel.setHisTree(getDateParam() != null);
    }

    @Override
    public void initializeTree(EventObject e) {
        // The same flags are set again before super.initializeTree, so the tree is built with the
        // current values; history mode follows the hspm_ermanfile_queryhis business parameter
        // through getDateParam.
        orgTreeModel.setIncludeChild(getDefaultIsInCludeChild());
        orgTreeModel.setHisTree(getDateParam() != null);
        super.initializeTree(e);
    }

    private boolean getDefaultIsInCludeChild() {
        // Uses the default value declared on the chkincludechild property of the form's entity
        // metadata, not the value now on the page; isInCludeChild below reads the live page value.
        MainEntityType metadata = MetadataServiceHelper.getDataEntityType(this.getView().getFormShowParameter().getFormId());
        DynamicProperty isInCludeChildProp = metadata.getProperty("chkincludechild");
        boolean isInCludeChild = (boolean) isInCludeChildProp.getDefaultValue();
        LOGGER.info("initialize,isInCludeChild=={}", isInCludeChild);
        return isInCludeChild;
    }

    public boolean queryIsHisTree() {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
        // other value turns history mode off.
        String isHisTree = IDevParamConfigService.getInstance()
                .queryBusinessValueByBusinessKey(HSPM_ERMANFILE_QUERYHIS);
        LOGGER.info("initialize,isHisTree=={}", isHisTree);
        return Boolean.parseBoolean(isHisTree);
    }

    /**
     * 是否包含下级组织
     *
     */
    public boolean isInCludeChild() {
        return getModel().getDataEntity().getBoolean("chkincludechild");
    }

    /**
     * 获取日期参数。
     * 子类如需获取日期参数，请重写此方法。
     *
     * @return 日期
     */
    protected Date getDateParam() {
        // When history mode is off this returns null, and initialize then calls setHisTree(false);
        // when it is on, a missing cached date falls back to the current moment.
        if (queryIsHisTree()) {
            String searchDate = this.getPageCache().get("searchdate");
            if (HRStringUtils.isEmpty(searchDate)) {
                return new Date();
            }
            // The cache holds a LocalDate serialized as JSON; it is parsed back and turned into a
            // Date by HRDateTimeUtils.
            LocalDate localDate = JSON.parseObject(searchDate, LocalDate.class);
            return HRDateTimeUtils.localDate2Date(localDate);
        }
        return null;
    }

    /**
     * 是否显示禁用按钮和查询日期
     */
    protected boolean isShowDisableAndSearchDate() {
        // The disable button and the query date are shown exactly when history mode is on, so both
        // follow the same business parameter.
        return queryIsHisTree();
    }


    /**
     * 节点单击事件的过滤条件
     *
     * @param filterEvent 过滤事件对象
     * @return 过滤条件对象
     */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent filterEvent) {
        // Uses the organization id list the template builds for the clicked node; a null list
        // returns null, so no organization filter is built.
        List<Long> allOrgBoIdList = super.getAllOrgBoIdListFast();
        if (allOrgBoIdList == null) {
            LOGGER.info("buildNodeClickFilter,allOrgBoIdList is null.");
            return null;
        }
        // List rows match when their affiliateadminorg id is one of the collected organization
        // ids.
        return new QFilter("affiliateadminorg.id", "in", allOrgBoIdList);
    }

    @Override
    public FormShowParameter showAdminOrgTreeFilterDialog() {
        FormShowParameter showParameter = super.showAdminOrgTreeFilterDialog();
        // Keeps the parameters the template prepared and changes only the form that opens, to
        // hspm_orgtreefiter.
        showParameter.setFormId("hspm_orgtreefiter");
        return showParameter;
    }

    protected String getListPermProKey() {
        return "affiliateadminorg";
    }

    /**
     * 过滤初始化
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Clears the default values of the first common filter column, so the list opens without
        // that preset filter.
        commonFilterColumns.get(0).setDefaultValues(new Object[0]);
        FilterColumn filterColumn = args.getFilterColumn(FILETYPE_NAME);
        if (filterColumn != null) {
            LOGGER.info("filterContainerInitStart,field=={}", FILETYPE_NAME);
            // Asks PermissionService for hspm_erfiletype base data; if it returns null, the column
            // keeps the options it already had.
            DynamicObject[] baseDataDys = PermissionService.getBaseDataDys(HSPM_ERFILETYPE, true);
            if (baseDataDys != null) {
                LOGGER.info("baseDataDys,size=={}", baseDataDys.length);
                // The filetype.name column can be a scheme column or a common column; both are
                // given the same combo items built from the permitted records.
                if (filterColumn instanceof SchemeBaseDataFilterColumn) {
                    ((SchemeBaseDataFilterColumn) filterColumn).setComboItems(buildComboItems(baseDataDys));
                } else {
                    ((CommonBaseDataFilterColumn) filterColumn).setComboItems(buildComboItems(baseDataDys));
                }
            }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if (FILETYPE_ID.equals(args.getFieldName())) {
            // Applies only to the filetype.id F7; when PermissionService returns no filter, the
            // event keeps the filters it already had.
            QFilter filter = PermissionService.getBaseDataFilterByOrg(HSPM_ERFILETYPE, true);
            if (filter != null) {
                LOGGER.info("filterValue=={}", filter.getValue());
                LOGGER.info("filterContainerBeforeF7SelectStart,field=={}", FILETYPE_ID);
                // The F7 gets two filters: the organization permission filter and status "C".
                List<QFilter> qFilterList = new ArrayList<>(2);
                QFilter enableFilter = new QFilter("status", "=", "C");
                qFilterList.add(filter);
                qFilterList.add(enableFilter);
                args.setQfilters(qFilterList);
            }
        }
    }

    public static List<ComboItem> buildComboItems(DynamicObject[] dynamicObjects) {
        // Builds one combo item per record in array order, so an empty array gives an empty list.
        return Stream.of(dynamicObjects).map(dynamicObject -> {
            ComboItem e = new ComboItem();
            // The item's id and its value are both the primary key as a string; for example, a key
            // of 1001 gives id "1001" and value "1001".
            e.setId(String.valueOf(dynamicObject.getPkValue()));
            ILocaleString loc_caption = dynamicObject.getLocaleString("name");
            if (loc_caption instanceof LocaleString) {
                e.setCaption((LocaleString) loc_caption);
            } else {
                // A caption that is not a LocaleString is copied into a new one, which carries
                // only the English, simplified Chinese and traditional Chinese text.
                String en = loc_caption.getLocaleValue_en();
                String cn = loc_caption.getLocaleValue_zh_CN();
                String tw = loc_caption.getLocaleValue_zh_TW();
                LocaleString caption = new LocaleString();// 新建多语言,设置到下拉框中
                caption.setLocaleValue_en(en);
                caption.setLocaleValue_zh_CN(cn);
                caption.setLocaleValue_zh_TW(tw);

                e.setCaption(caption);
            }
            e.setValue(String.valueOf(dynamicObject.getPkValue()));
            return e;
        }).collect(Collectors.toList());
    }
}
