/*
 * Drives a form that configures a person-file view made of a main area and, for non-employee
 * models, a side area. Each area has a tree of info groups backed by a group entry entity, and
 * each group row owns text, image and attachment sub-entries of fields. A head entity holds the
 * card-top fields. Clicking a tree node selects the matching group row, so the sub-entry grids
 * show that group's fields. Toolbar and label clicks add, edit, delete and reorder groups and
 * fields through F7 pickers, confirm dialogs and modal pop-ups, and their callbacks finish each
 * change. Rows with a "sub_" id are sub groups linked by parentgroupid. A parent's grids show a
 * merged copy of its children's fields. After an edit the tree is rebuilt from the entry rows. The
 * page cache holds each group's required-field list, per-area root markers and the area a pop-up
 * was opened for.
 */
package kd.hr.hspm.formplugin.multiviewconfig;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hspm.business.infogroup.HeadFieldHelper;
import kd.hr.hspm.business.infogroup.InfoGroupFieldHelper;
import kd.hr.hspm.business.infogroup.InfoGroupSynAndValidatorHelper;
import kd.hr.hspm.business.util.LocaleStringUtil;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.common.constants.MultiViewConfigConstants;
import kd.sdk.hr.hspm.common.enums.ConfigAreaEnum;
import kd.sdk.hr.hspm.common.enums.InfoGroupFieldCategroyEnum;
import kd.hr.hspm.common.constants.PersonModelClassificationEnum;
import kd.sdk.hr.hspm.common.utils.PermUtil;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description 人员模型多视图配置
 **/
public class MultiViewConfigPlugin extends HRDynamicFormBasePlugin implements TreeNodeClickListener, BeforeF7SelectListener, RowClickEventListener,
        TabSelectListener, TreeNodeDragListener, CellClickListener {

    private static final Log LOGGER = LogFactory.getLog(MultiViewConfigPlugin.class);

    /**
     * Reads group registration rows (pageinfo, requiredfields, viewlocation), either by id or by
     * filter.
     */
    private static final HRBaseServiceHelper INFOGROUPPAGEREG_HELPER = new HRBaseServiceHelper("hspm_infogrouppagereg");

    /**
     * Loads field definitions so a group's required fields can be placed into new group rows.
     */
    private static final HRBaseServiceHelper INFOGROUPFIELD_HELPER = new HRBaseServiceHelper("hspm_infogroupfield");

    /**
     * Columns read when preset groups are loaded for a file type; changeToMapInfo and
     * putRequiredfields consume pageinfo and requiredfields.
     */
    private static final String SELECT_PROPERTIS = "name,viewlocation,requiredfields,pageinfo";

    /**
     * Columns read for required fields; "category" decides which sub-entry (text, image,
     * attachment) receives each field.
     */
    private static final String SELECT_DEFAULT_PROPERTIS = "name,number,isrequired,isedit,category,group";

    private static final String BTN_ADDGROUP = "addgroup";

    private static final String BTN_EDITGROUP = "editgroup";

    private static final String BTN_DELGROUP = "delgroup";

    /**
     * 新增侧边栏分组的按钮
     **/
    private static final String BTN_ADDGROUP_SIDE = "sideaddgroup";

    /**
     * 编辑侧边栏分组的按钮
     **/
    private static final String BTN_EDITGROUP_SIDE = "sideeditgroup";

    /**
     * 删除侧边栏分组的按钮
     **/
    private static final String BTN_DELGROUP_SIDE = "sidedelgroup";

    /**
     * Head-area buttons, all dispatched by click.
     */
    private static final String[] HEAD_CLICK_KEY = {"tabnew", "tabdelete", "tabmoveup", "tabmovedown"};

    /**
     * Main-area keys; the "lbl" ones are handled by entryClickOpSwitch, the group buttons by
     * click's own switch.
     */
    private static final String[] CLICK_KEY = {"addgroup", "editgroup", "delgroup", "lbladdfield", "lbldeletefield", "lblmoveup", "lblmovedown", "lblstick", "lbllower"};

    /**
     * Side-area counterparts with the same split between entryClickOpSwitch and click.
     */
    private static final String[] SIDE_CLICK_KEY = {"sideaddgroup", "sideeditgroup", "sidedelgroup", "sidelbladdfield", "sidelbldeletefield", "sidelblmoveup", "sidelblmovedown", "sidelblstick", "sidelbllower"};

    /**
     * Field grids that get row and cell click listeners; side grids may be absent, and
     * AddEntityListener skips any that are null.
     */
    private static final String[] SHOWENTITY = {"maintabtextentity", "maintabimgentity", "maintabattachentity", "sidetabtextentity", "sidetabimgentity", "sidetabattachentity"};

    /**
     * Tree control keys; getFocusNodeId and getFocusNode pick one by the area flag.
     */
    private static final String MAINAREA_TREE = "mainareatree";

    private static final String SIDEAREA_TREE = "sideareatree";

    //主页区域删除分组回调
    private static final String KEY_DELETE_GROUP_CALLBACK = "deleteGroupCallBack";

    //主页区域删除字段回调
    private static final String KEY_DELETE_FIELD_CALLBACK = "deleteFieldCallBack";

    //侧边栏删除分组回调
    private static final String KEY_SIDE_DELETE_GROUP_CALLBACK = "sidedeleteGroupCallBack";

    //侧边栏区域删除字段回调
    private static final String KEY_SIDE_DELETE_FIELD_CALLBACK = "sidedeleteFieldCallBack";

    //表头删除字段回调
    private static final String KEY_DELETE_HEADFIELD_CALLBACK = "deleteHeadFieldCallBack";

    //添加主页区域子分组回调
    private static final String KEY_ADD_SUBGROUP_CALLBACK = "addSubGroupCallBack";

    //侧边栏区域添加子分组回调
    private static final String KEY_SIDE_ADD_SUBGROUP_CALLBACK = "sideaddSubGroupCallBack";

    //用户引导关闭
    private static final String GUIDE_CLOSE = "guideclose";

    /**
     * Cap on top-level main-area groups, checked only for non-employee models; root and "sub_"
     * rows are not counted.
     */
    private static final Integer MAX_MAINAREA_GROUP_SIZE = 10;

    /**
     * Per-thread flag set by auditLinkage after it shows the linkage tip; propertyChanged removes
     * it once the mainisaudittext change has been handled.
     */
    private static final ThreadLocal<Boolean> SHOW_TIP_THREADLOCAL = new ThreadLocal<>();

    /**
     * Set by cellClick when the editable cell of a linked credential field is clicked; while set,
     * auditLinkage does not mirror audit changes, and propertyChanged clears it after handling
     * mainisedittext.
     */
    private static final ThreadLocal<Boolean> NOT_LINKE_THREADLOCAL = new ThreadLocal<>();

    /**
     * F7字段点击前触发事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Group pickers are switched to the bos_listf7 list form; the two field pickers get their
        // filters from filterFiledF7, and other keys such as selectheadfield pass through
        // unchanged.
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        if ("selectinfogrop".equals(key) || "sideselectinfogrop".equals(key)) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setFormId("bos_listf7");
        } else if ("selectinfogropfield".equals(key)) {
            filterFiledF7(true, (ListShowParameter) beforeF7SelectEvent.getFormShowParameter());
        } else if ("sideselectinfogropfield".equals(key)) {
            filterFiledF7(false, (ListShowParameter) beforeF7SelectEvent.getFormShowParameter());
        }
    }

    /**
     * Limits the field picker to groups that may feed the focused group, then adds list filters.
     * The picker is opened only by addFieldPop, which never opens it for an empty or root focus,
     * so the current main group id here is numeric.
     */
    private void filterFiledF7(boolean isMainArea, ListShowParameter listShowParameter) {
        Long typeId = getErFileTypeId();
        // Candidate groups for this file type, area and employee flag; the same array is used for
        // the id lookup and the template-based filters below.
        DynamicObject[] availableGroupArray = InfoGroupFieldHelper.getAvailableGroup(typeId, InfoGroupHelper.getConfigArea(isMainArea).getValue(), InfoGroupHelper.isEmployee(getModel()), null);
        if (availableGroupArray == null || availableGroupArray.length == 0) {
            LOGGER.warn(" ===availableGroupArray has no data === typeid:", typeId);
            return;
        }
        // For a "sub_" focus this is the parent's id, since only top-level groups exist in
        // availableGroupArray.
        String groupId = getCurrentMainGroupId(isMainArea);
        // Throws a KDBizException when the group is not among the available ones, so groupDy is
        // never null below.
        DynamicObject groupDy = getDynamicObjectById(availableGroupArray, Long.valueOf(groupId));
        String pageNumber = InfoGroupFieldHelper.getPageInfoNumber(groupDy);
        // Single-row or multi-row template of the focused top-level group decides which rule below
        // applies.
        boolean single = InfoGroupHelper.isSingleRowTpl(pageNumber);
        String focusId = getFocusNodeId(isMainArea);
        List<Long> groupIds;
        // Single-row group: fields may come from any single-row group of the same classification.
        if (single) {
            groupIds = getDynamicObjectById(availableGroupArray, true, pageNumber);
        } else if (focusId.startsWith("sub_")) {
            DynamicObjectCollection dynamicObjects = getEntityData(isMainArea);
            long currentSubGroupId = InfoGroupHelper.getCurrentGroup(dynamicObjects, focusId);
            if (currentSubGroupId > 0) {
                groupIds = Collections.singletonList(currentSubGroupId);
                // The custom parameter then carries the sub group's source group rather than the
                // parent id.
                groupId = String.valueOf(currentSubGroupId);
            } else {
                groupIds = getDynamicObjectById(availableGroupArray, false, pageNumber);
                List<String> childIds = InfoGroupHelper.getSubGroupIds(dynamicObjects, getCurrentMainGroupId(isMainArea));
                if (childIds.size() > 1) {
                    List<Long> list = new ArrayList<>(childIds.size() - 1);
                    for (String childId : childIds) {
                        if (!childId.equals(focusId)) {
                            list.add(InfoGroupHelper.getCurrentGroup(dynamicObjects, childId));
                        }
                    }
                    groupIds.removeAll(list);
                }
            }
        } else {
            // Multi-row group without sub groups: only its own group may supply fields.
            groupIds = Collections.singletonList(groupDy.getLong("id"));
        }
        setFilterToShowParameter(isMainArea, listShowParameter, groupIds);
        // The list form receives the group id and the picker key under the custom parameter "key".
        Map<String, Object> map = new HashMap<>(16);
        map.put("id", groupId);
        map.put("key", "selectinfogropfield");
        listShowParameter.setCustomParam("key", map);
    }

    /**
     * Adds the same group list to the picker's left tree and to the field list, together with the
     * business-type filter, the current tab's category and an exclusion of fields already chosen.
     */
    private void setFilterToShowParameter(boolean isMainArea, ListShowParameter listShowParameter, List<Long> groupIds) {
        QFilter leftTreeFilter = new QFilter("id", "in", groupIds).and(InfoGroupHelper.getBusinessTypeFilter(this.getView()));
        listShowParameter.getTreeFilterParameter().getQFilters().add(leftTreeFilter);
        List<QFilter> fieldFilters = new ArrayList<>();
        // An empty group list leaves the field list without a group filter; only the tree filter
        // still uses it.
        if (!CollectionUtils.isEmpty(groupIds)) {
            QFilter groupFilter = new QFilter("group", "in", groupIds);
            fieldFilters.add(groupFilter);
        }
        QFilter categroyFilter = new QFilter("category", "=", getCurrentCategroy(isMainArea).getValue());
        fieldFilters.add(categroyFilter);
        // Null or empty means nothing to exclude; getSelectedFields returns null when no group row
        // is selected.
        List<Long> refIds = getSelectedFields(isMainArea);
        if (!CollectionUtils.isEmpty(refIds)) {
            QFilter idFilter = new QFilter("id", "not in", refIds);
            fieldFilters.add(idFilter);
        }
        // Appends to filters already on the list instead of replacing them.
        if (CollectionUtils.isEmpty(listShowParameter.getListFilterParameter().getQFilters())) {
            listShowParameter.getListFilterParameter().setQFilters(fieldFilters);
        } else {
            listShowParameter.getListFilterParameter().getQFilters().addAll(fieldFilters);
        }
    }

    /**
     * Keeps groups whose template kind (single or multi-row) matches isSingle and whose
     * classification matches pageNumber's. The hrpi_pereduexpcert group is kept only when the
     * reference page is hrpi_pereduexp. Example: pageNumber hrpi_pereduexp keeps the cert group,
     * and any other page drops it.
     */
    private List<Long> getDynamicObjectById(DynamicObject[] availableGroupArray, Boolean isSingle, String pageNumber) {
        PersonModelClassificationEnum classificationEnum = PersonModelUtil.getClassification(pageNumber);
        return Stream.of(availableGroupArray).filter(val -> isSingle.equals(InfoGroupHelper.isSingleRowTpl(InfoGroupFieldHelper.getPageInfoNumber(val))))
                .filter(val -> classificationEnum == PersonModelUtil.getClassification(InfoGroupFieldHelper.getPageInfoNumber(val)))
                .filter(val -> "hrpi_pereduexp".equals(pageNumber) || !"hrpi_pereduexpcert".equals(InfoGroupFieldHelper.getPageInfoNumber(val)))
                .map(val -> val.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * Finds a group by id and throws rather than return null, so callers may dereference the
     * result.
     */
    private DynamicObject getDynamicObjectById(DynamicObject[] availableGroupArray, Long id) {
        Optional<DynamicObject> opt = Stream.of(availableGroupArray).filter(val -> id.equals(val.getLong("id"))).findAny();
        if (opt.isPresent()) {
            return opt.get();
        }
        throw new KDBizException(ResManager.loadKDString("数据异常，请刷新页面重试。", "MultiViewConfigPlugin_25", "hr-hspm-formplugin", new Object[0]));
    }

    /**
     * 获取已经选择的字段
     */
    private List<Long> getSelectedFields(boolean isMainArea) {
        // For a "sub_" focus, gathers the fields used by every sibling under the same parent. It
        // selects each sibling's group row in turn, because the sub-entry read by
        // getSubEntitiyData follows the selected group row. It then restores the original
        // selection.
        List<Long> fields = new ArrayList<>();
        String focusId = getFocusNodeId(isMainArea);
        if (focusId.startsWith("sub_")) {
            String entityKey = InfoGroupHelper.getCurrentEntityKey(isMainArea);
            EntryGrid entryGrid = (EntryGrid) getControl(entityKey);
            int[] rows = entryGrid.getSelectRows();
            // Returns null, not an empty list, when no group row is selected.
            if (rows == null || rows.length == 0) {
                return null;
            }
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(entityKey);
            DynamicObject currentDy = dynamicObjects.get(rows[0]);
            String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
            String parentGroupIdKey = prex + "parentgroupid";
            // Parent id comes from the selected row; the loop matches every row with that parent,
            // the selected row included.
            String parentId = currentDy.getString(parentGroupIdKey);
            int size = dynamicObjects.size();
            for (int i = 0; i < size; i++) {
                if (parentId.equals(dynamicObjects.get(i).getString(parentGroupIdKey))) {
                    entryGrid.selectRows(i);
                    fields.addAll(InfoGroupFieldHelper.getRefId(getSubEntitiyData(isMainArea)));
                }
            }
            // Restores the original selection with the first selected row as focus, so later
            // sub-entry reads target the focused group again.
            entryGrid.selectRows(rows, rows[0]);
        } else {
            // For a top-level group the displayed sub-entry already holds its fields, or its
            // children's merged fields (see showParentGroupFields).
            fields.addAll(InfoGroupFieldHelper.getRefId(getSubEntitiyData(isMainArea)));
        }
        return fields;
    }

    /**
     * Sub-entry key is the current tab key plus "entity", so the result follows the active tab and
     * the selected group row.
     */
    private DynamicObjectCollection getSubEntitiyData(boolean isMainArea) {
        String entityKey = getSubEntityKey(isMainArea);
        return getModel().getEntryEntity(entityKey);
    }

    /**
     * 获取当期那selecttab的分类枚举
     */
    private InfoGroupFieldCategroyEnum getCurrentCategroy(boolean isMainArea) {
        // Resolves the field category from the active tab's key via
        // InfoGroupFieldCategroyEnum.getByFuzzyCode.
        String currentTab = getCurrentTab(isMainArea).getCurrentTab();
        return InfoGroupFieldCategroyEnum.getByFuzzyCode(currentTab);
    }

    /**
     * 列表tab选择触发事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Each tab page has a grid named tab key plus "entity"; counts and the tab caption are
        // refreshed for it.
        String tabKey = tabSelectEvent.getTabKey();
        updateFieldNum(tabKey + "entity");
        setTableTextWithFiedlCount(tabKey);
        // Employee models show the audit-all switch only on the text tab.
        if (InfoGroupHelper.isEmployee(this.getModel())) {
            if (tabKey.contains(InfoGroupFieldCategroyEnum.TEXT.getCode())) {
                this.getView().setVisible(true, "mainisauditall");
            } else {
                this.getView().setVisible(false, "mainisauditall");
            }
        }
    }

    /**
     * Removes the default row if present (this changes the entry data), then writes the caption as
     * the tab text followed by the count. Example: three text fields give a caption ending in "
     * (3)".
     */
    private void setTableTextWithFiedlCount(String tabKey) {
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(tabKey + "entity");
        InfoGroupHelper.removeDefaultRowIFAbsent(dynamicObjects);
        String tabText = InfoGroupHelper.getTabText(tabKey);
        int size = CollectionUtils.isEmpty(dynamicObjects) ? 0 : dynamicObjects.size();
        TabPage tabPage = getControl(tabKey);
        tabPage.setText(new LocaleString(tabText + "  (" + size + ")"));
    }

    /**
     * 表格子实体单击行触发事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row clicks from group grids are ignored; only field grids update the selected-count
        // label.
        if (!(evt.getSource() instanceof SubEntryGrid)) {
            return;
        }
        SubEntryGrid subEntryGrid = (SubEntryGrid) evt.getSource();
        updateFieldSelectNum(subEntryGrid.getKey());
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // For employee models, clicking the editable cell of a linked credential field raises
        // NOT_LINKE_THREADLOCAL. An audit value set while the edit change is handled is then not
        // mirrored back by auditLinkage.
        if ("mainisedittext".equals(cellClickEvent.getFieldKey()) && InfoGroupHelper.isEmployee(this.getModel())) {
            SubEntryGrid subEntryGrid = (SubEntryGrid) cellClickEvent.getSource();
            // Row data is taken from the grid's current data entities by the clicked row index.
            DynamicObject rowData = subEntryGrid.getEntryData().getDataEntitys()[cellClickEvent.getRow()];
            if (isPercreAuditLinkageFields(rowData)) {
                NOT_LINKE_THREADLOCAL.set(true);
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * 获取左树当前选中的分组ID
     */
    private String getCurrentMainGroupId(boolean isMainArea) {
        // Returns the focused node's own id for a top-level group or root, and its parentid for a
        // sub group; null only when no focus node exists.
        Map<String, Object> focusNode = getFocusNode(isMainArea);
        if (focusNode != null) {
            return InfoGroupFieldHelper.isSubGroup((String) focusNode.get("id")) ?
                    (String) focusNode.get("parentid") : (String) focusNode.get("id");
        }
        return null;
    }

    private String getFocusNodeId(boolean isMainArea) {
        String treeKey = isMainArea ? MAINAREA_TREE : SIDEAREA_TREE;
        TreeView treeView = getControl(treeKey);
        String focusId = treeView.getTreeState().getFocusNodeId();
        // Returns "root" instead of null when nothing is focused, so callers can compare without
        // null checks.
        return focusId == null ? "root" : focusId;
    }

    private Map<String, Object> getFocusNode(boolean isMainArea) {
        String treeKey = isMainArea ? MAINAREA_TREE : SIDEAREA_TREE;
        TreeView treeView = getControl(treeKey);
        return treeView.getTreeState().getFocusNode();
    }

    @Override
    public void registerListener(EventObject object) {
        // Side tree listeners are added only for non-employee models; the side controls may not
        // exist, hence the null checks, while main-area controls are assumed present.
        super.registerListener(object);
        addClickListeners(HEAD_CLICK_KEY);
        addClickListeners(CLICK_KEY);
        addClickListeners(SIDE_CLICK_KEY);
        addClickListeners(GUIDE_CLOSE);
        TreeView treeView = getControl(MAINAREA_TREE);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeDragListener(this);

        if (!InfoGroupHelper.isEmployee(getModel())) {
            TreeView sideTreeView = getControl(SIDEAREA_TREE);
            sideTreeView.addTreeNodeClickListener(this);
            sideTreeView.addTreeNodeDragListener(this);
        }

        BasedataEdit groupEdit = getView().getControl("selectinfogrop");
        groupEdit.addBeforeF7SelectListener(this);

        BasedataEdit sideGroupEdit = getView().getControl("sideselectinfogrop");
        if (sideGroupEdit != null) {
            sideGroupEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit fieldEdit = getView().getControl("selectinfogropfield");
        fieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit sideFieldEdit = getView().getControl("sideselectinfogropfield");
        if (sideFieldEdit != null) {
            sideFieldEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit headFieldEdit = getView().getControl("selectheadfield");
        headFieldEdit.addBeforeF7SelectListener(this);

        Tab tab = this.getControl("maintab");
        tab.addTabSelectListener(this);
        Tab sideTab = this.getControl("sidetab");
        if (sideTab != null) {
            sideTab.addTabSelectListener(this);
        }

        // Registers row and cell listeners on every field grid that exists.
        AddEntityListener(SHOWENTITY);

        // Item clicks from these toolbars arrive in itemClick.
        this.addItemClickListeners("tabtoolbar");
        this.addItemClickListeners("tbmain");
    }

    /**
     * A missing grid is skipped instead of failing, so employee forms without side grids still
     * register.
     */
    private void AddEntityListener(String... names) {
        for (String name : names) {
            EntryGrid entryGrid = getControl(name);
            if (entryGrid != null) {
                entryGrid.addRowClickListener(this);
                entryGrid.addCellClickListener(this);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // "defaultfield" replaces the head rows with the defaults. "preview" first persists the
        // record and shows the preview only if that operation succeeds, using the model id.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("defaultfield".equals(itemKey)) {
            getModel().deleteEntryData("headentity");
            HeadFieldHelper.setDefaultHeadField(this.getView());
        } else if ("preview".equals(itemKey)) {
            // 判断当前页面是新增状态下，调用保存操作，如果当前是编辑状态，则调用编辑操作。
            OperationResult operationResult;
            // A new record is saved so that it gets an id; an existing one goes through edit,
            // which also runs beforeDoOperation's checks.
            if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
                operationResult = this.getView().invokeOperation("save");
            } else {
                operationResult = this.getView().invokeOperation("edit");
            }
            if (operationResult != null && operationResult.isSuccess()) {
                Object value = this.getModel().getValue("id");
                InfoGroupHelper.showPreview(value, this.getView());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Field-grid label keys are handled first; entryClickOpSwitch returns true for them, so
        // the group and head switch below is skipped.
        String key = ((Control) evt.getSource()).getKey();
        if (entryClickOpSwitch(key)) {
            return;
        }
        switch (key) {
            case BTN_ADDGROUP:
                addInfoGroup(true);
                break;
            case BTN_ADDGROUP_SIDE:
                addInfoGroup(false);
                break;
            case BTN_DELGROUP:
                delGroupShowConfirm(true);
                break;
            case BTN_DELGROUP_SIDE:
                delGroupShowConfirm(false);
                break;
            case BTN_EDITGROUP:
                editInfoGroup(true);
                break;
            case BTN_EDITGROUP_SIDE:
                editInfoGroup(false);
                break;
            case "tabnew":
                clickHeadTabAdd();
                break;
            case "tabdelete":
                delHeadFieldShowConfirm();
                break;
            case "tabmoveup":
                HeadFieldHelper.moveEntryRows(this.getView(), true);
                break;
            case "tabmovedown":
                HeadFieldHelper.moveEntryRows(this.getView(), false);
                break;
            case "guideclose":
                InfoGroupHelper.closeGuideFlex(this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * Returns false for keys it does not handle, letting click continue with its own switch.
     */
    private boolean entryClickOpSwitch(String key) {
        boolean entryClick = true;
        switch (key) {
            case "lbladdfield":
                addFieldPop(true);
                break;
            case "sidelbladdfield":
                addFieldPop(false);
                break;
            case "lbldeletefield":
                delFieldShowConfirm(true);
                break;
            case "sidelbldeletefield":
                delFieldShowConfirm(false);
                break;
            case "lblmoveup":
                moveEntryRows(true, true);
                break;
            case "sidelblmoveup":
                moveEntryRows(false, true);
                break;
            case "lblmovedown":
                moveEntryRows(true, false);
                break;
            case "sidelblmovedown":
                moveEntryRows(false, false);
                break;
            case "lblstick":
                moveTop(true);
                break;
            case "sidelblstick":
                moveTop(false);
                break;
            case "lbllower":
                moveBottom(true);
                break;
            case "sidelbllower":
                moveBottom(false);
                break;
            default:
                entryClick = false;
        }
        return entryClick;
    }

    /**
     * Clears the head-field picker and filters it by business type, excluding fields already in
     * the head entity. It then opens the picker; the chosen fields come back through
     * propertyChanged "selectheadfield".
     */
    private void clickHeadTabAdd() {
        this.clearF7Value("selectheadfield");
        BasedataEdit headFieldF7 = (BasedataEdit) getControl("selectheadfield");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(InfoGroupHelper.getBusinessTypeFilter(this.getView()));
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("headentity");
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // Head rows without a fieldname are skipped when collecting ids to exclude.
            List<Long> ids = dynamicObjects.stream().filter(val -> val.getDynamicObject("fieldname") != null)
                    .map(val -> val.getDynamicObject("fieldname").getLong("id"))
                    .collect(Collectors.toList());
            qFilters.add(new QFilter("id", "not in", ids));
        }
        headFieldF7.setQFilters(qFilters);
        headFieldF7.click();
    }

    /**
     * 行上移，下移
     */
    public boolean moveEntryRows(boolean isMainArea, boolean isUp) {
        // Moves the selected rows of the current tab one step. It returns false when nothing
        // moved, which makes moveTop and moveBottom stop.
        String focusId = getFocusNodeId(isMainArea);
        //含子分组的信息组需在子组中移动字段
        if (!focusId.startsWith("sub_")
                && !CollectionUtils.isEmpty(InfoGroupHelper.getSubGroupIds(getEntityData(isMainArea), focusId))) {
            this.getView().showTipNotification(ResManager.loadKDString("请在子组中移动字段顺序。", "MultiViewConfigPlugin_19", "hr-hspm-formplugin", new Object[0]));
            return false;
        }
        String subEntryKey = getCurrentSubEntity(isMainArea).getEntryKey();
        EntryGrid entryGrid = getControl(subEntryKey);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的字段。", "MultiViewConfigPlugin_20", "hr-hspm-formplugin", new Object[0]));
            return false;
        }
        if (isUp) {
            getModel().moveEntryRowsUp(subEntryKey, rows);
        } else {
            getModel().moveEntryRowsDown(subEntryKey, rows);
        }
        // Writes the new row order to the model cache so it survives the next request.
        getModel().updateCache();
        return true;
    }

    /**
     * 行移动置顶
     */
    public void moveTop(boolean isMainArea) {
        // Moves the selection up once per row above it. Example: one selected row at index 3 gives
        // three upward moves and ends at index 0; end then rises by one for the next selected row.
        String subEntryKey = getCurrentSubEntity(isMainArea).getEntryKey();
        EntryGrid entryGrid = getControl(subEntryKey);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的字段。", "MultiViewConfigPlugin_20", "hr-hspm-formplugin", new Object[0]));
        }
        // With an empty selection the tip is shown and the loop body never runs, so nothing moves.
        int end = 0;
        for (int i : rows) {
            for (int r = i; r > end; r--) {
                if (!moveEntryRows(isMainArea, true)) {
                    return;
                }
            }
            end++;
        }
    }

    /**
     * 行移动置底
     */
    public void moveBottom(boolean isMainArea) {
        // Moves the selection down once per row below the first selected row. Example: six rows
        // with row 2 selected runs indexes 2 to 4, three moves, ending at index 5.
        String subEntryKey = getCurrentSubEntity(isMainArea).getEntryKey();
        EntryGrid entryGrid = getControl(subEntryKey);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的字段。", "MultiViewConfigPlugin_20", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        // An empty field list has nothing to move.
        DynamicObjectCollection collection = getModel().getEntryEntity(subEntryKey);
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        int length = collection.size();
        for (int index = rows[0]; index < length - 1; index++) {
            if (!moveEntryRows(isMainArea, false)) {
                return;
            }
        }
    }

    /**
     * Only asks for confirmation; confirmCallBack calls delInfoGroup for the area encoded in the
     * callback id.
     */
    private void delGroupShowConfirm(boolean isMainArea) {
        String focusNodeId = getFocusNodeId(isMainArea);
        if (HRStringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的组。", "MultiViewConfigPlugin_11", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        if ("root".equals(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不能删除根节点。", "MultiViewConfigPlugin_23", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        String callBackId = isMainArea ? KEY_DELETE_GROUP_CALLBACK : KEY_SIDE_DELETE_GROUP_CALLBACK;
        ConfirmCallBackListener confirm = new ConfirmCallBackListener(callBackId, this);
        String msg = ResManager.loadKDString("该操作会将此信息组下的子分组，以及此信息组下的所有字段一并删除，是否继续？", "MultiViewConfigPlugin_2", "hr-hspm-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirm);
    }

    /**
     * Needs at least one selected field in the current tab and a non-root focus; deletion happens
     * in confirmCallBack through delField.
     */
    private void delFieldShowConfirm(boolean isMainArea) {
        EntryGrid entryGrid = getCurrentSubEntity(isMainArea);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除字段。", "MultiViewConfigPlugin_33", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        if ("root".equals(getFocusNodeId(isMainArea))) {
            this.getView().showTipNotification(ResManager.loadKDString("不能在根节点删除字段。", "MultiViewConfigPlugin_21", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        String callBackId = isMainArea ? KEY_DELETE_FIELD_CALLBACK : KEY_SIDE_DELETE_FIELD_CALLBACK;
        ConfirmCallBackListener confirm = new ConfirmCallBackListener(callBackId, this);
        String msg = ResManager.loadKDString("是否删除该字段信息？", "MultiViewConfigPlugin_4", "hr-hspm-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirm);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (!MessageBoxResult.Yes.equals(result) && !MessageBoxResult.OK.equals(result)) {
            return;
        }
        String key = messageBoxClosedEvent.getCallBackId();
        if (KEY_DELETE_GROUP_CALLBACK.equals(key)) {
            delInfoGroup(true);
        } else if (KEY_DELETE_FIELD_CALLBACK.equals(key)) {
            delField(true);
        } else if (KEY_SIDE_DELETE_GROUP_CALLBACK.equals(key)) {
            delInfoGroup(false);
        } else if (KEY_SIDE_DELETE_FIELD_CALLBACK.equals(key)) {
            delField(false);
        } else if (KEY_DELETE_HEADFIELD_CALLBACK.equals(key)) {
            HeadFieldHelper.deleteEntryRows(this.getView());
        } else if (KEY_ADD_SUBGROUP_CALLBACK.equals(key)) {
            showAddSubgroupPop(true);
        } else if (KEY_SIDE_ADD_SUBGROUP_CALLBACK.equals(key)) {
            showAddSubgroupPop(false);
        }
    }

    /**
     * Removes from the selection every row whose referenced field number is in the group's
     * required list. Example: required "a,b" with selected rows referencing a and c returns only
     * the row of c. Returns an empty array when every selected row is required, and the selection
     * unchanged when the list is empty.
     */
    private int[] filterRequiredFields(boolean isMainArea, EntryGrid subEntryGrid) {
        int[] subRows = subEntryGrid.getSelectRows();
        String requiredFields = getRequiredFields(getCurrentMainGroupId(isMainArea));
        // A single space is treated like an empty list.
        if (HRStringUtils.isNotEmpty(requiredFields) && !" ".equals(requiredFields)) {
            Set<String> requiredFieldsSet = Stream.of(requiredFields.split(",")).collect(Collectors.toSet());
            List<Integer> rowList = new ArrayList<>();
            DynamicObject[] dys = subEntryGrid.getEntryData().getDataEntitys();
            for (int row : subRows) {
                // The field reference is read by the property index in
                // MultiViewConfigConstants.REF_FIELD.
                DynamicObject rowData = dys[row].getDynamicObject(MultiViewConfigConstants.REF_FIELD.intValue());
                if (!requiredFieldsSet.contains(rowData.getString("number"))) {
                    rowList.add(row);
                }
            }
            if (rowList.size() > 0) {
                int[] newRows = new int[rowList.size()];
                for (int index = 0; index < rowList.size(); index++) {
                    newRows[index] = rowList.get(index);
                }
                return newRows;
            } else {
                return new int[0];
            }
        }
        return subRows;
    }

    /**
     * Deletes the selected non-required fields of the focused group. For a top-level group the
     * same fields are removed from its sub groups first.
     */
    private void delField(boolean isMainArea) {
        EntryGrid entryGrid = getControl(InfoGroupHelper.getCurrentEntityKey(isMainArea));
        int[] rows = entryGrid.getSelectRows();
        String currentEntityKey;
        // A selected group row is required; without it nothing is deleted.
        if (rows == null || rows.length == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("数据异常，请刷新页面重试。", "MultiViewConfigPlugin_25", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        currentEntityKey = getSubEntityKey(isMainArea);
        EntryGrid subEntryGrid = getControl(currentEntityKey);
        // Required fields are dropped from the selection; if nothing remains the deletion stops
        // with a tip.
        int[] subRows = filterRequiredFields(isMainArea, subEntryGrid);
        if (subRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("不能删除该组的必选字段。", "MultiViewConfigPlugin_22", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        String focusId = getFocusNodeId(isMainArea);
        // Only a top-level focus propagates deletions to its sub groups.
        if (!focusId.startsWith("sub_")) {
            synDelFieldToChild(isMainArea, entryGrid, subEntryGrid, subRows);
        }
        // synDelFieldToChild moves the group selection to each child, so the original selection is
        // restored before the focused group's rows are deleted.
        entryGrid.selectRows(rows, rows[0]);
        doDelField(isMainArea, entryGrid, rows, subRows);
        updateInfoAfterDelField(isMainArea, getSubEntityKey(isMainArea));
    }

    /**
     * Deletes the given rows from the current tab. A default row left at index 0 is removed too
     * unless the deletion started at row 0. The tip appears when the tab is now empty and the
     * group row holds no field at all.
     */
    private void doDelField(boolean isMainArea, EntryGrid entryGrid, int[] rows, int[] subRows) {
        String currentEntityKey = getSubEntityKey(isMainArea);
        getModel().deleteEntryRows(currentEntityKey, subRows);
        DynamicObjectCollection fields = getSubEntitiyData(isMainArea);
        if (InfoGroupHelper.existDefaultRow(fields) && subRows[0] != 0) {
            getModel().deleteEntryRow(currentEntityKey, 0);
        }
        if (CollectionUtils.isEmpty(fields) && !InfoGroupHelper.isExistField(entryGrid.getEntryData().getDataEntitys()[rows[0]])) {
            this.getView().showTipNotification(ResManager.loadKDString("请确认每个信息组下至少有一个字段。", "MultiViewConfigPlugin_30", "hr-hspm-formplugin", new Object[0]));
        }
    }

    /**
     * Order matters: the view and cache are updated first, so the relation ids recomputed from the
     * remaining fields no longer include groups whose fields were removed. Then the tree is
     * rebuilt and re-clicked, and the counts and caption are refreshed.
     */
    private void updateInfoAfterDelField(boolean isMainArea, String currentEntityKey) {
        this.getView().updateView(currentEntityKey);
        getModel().updateCache();
        updateRelationGroup(isMainArea, getRelationGroupId(isMainArea));
        refreshAndClickOldNode(isMainArea);
        updateFieldNum(currentEntityKey);
        setTableTextWithFiedlCount(getCurrentTab(isMainArea).getCurrentTab());
    }

    /**
     * Collects the reference ids of the selected rows, then removes rows with those ids from the
     * sub groups by selecting each child's group row in turn. Each id is removed from the set at
     * its first match, so a field is deleted from at most one child, and the loop ends once the
     * set is empty.
     */
    private void synDelFieldToChild(boolean isMainArea, EntryGrid entryGrid, EntryGrid subEntryGrid, int[] subRows) {
        String focusId = getFocusNodeId(isMainArea);
        Set<Long> refSet = new HashSet<>();
        DynamicObject[] dynamicObjectArray = subEntryGrid.getEntryData().getDataEntitys();
        int index = 0;
        // Walks rows in ascending order against subRows, so subRows must be ascending for each
        // selected row to be matched.
        for (int idx = 0; idx < dynamicObjectArray.length && index < subRows.length; idx++) {
            if (subRows[index] == idx && dynamicObjectArray[idx].getDynamicObject(MultiViewConfigConstants.REF_FIELD.intValue()) != null) {
                refSet.add(InfoGroupFieldHelper.getRefId(dynamicObjectArray[idx]));
                index++;
            }
        }
        List<String> childIds = InfoGroupHelper.getSubGroupIds(getEntityData(isMainArea), focusId);
        if (CollectionUtils.isEmpty(childIds) || subRows.length <= 0) {
            return;
        }
        for (String childId : childIds) {
            if (refSet.size() == 0) {
                return;
            }
            List<Integer> rowIndexList = new ArrayList<>();
            entryGrid.selectRows(getGroupIndex(isMainArea, childId));
            DynamicObjectCollection subDynamicObjects = getSubEntitiyData(isMainArea);
            for (int i = 0; i < subDynamicObjects.size(); i++) {
                Long refId = InfoGroupFieldHelper.getRefId(subDynamicObjects.get(i));
                if (refSet.remove(refId)) {
                    rowIndexList.add(i);
                }
            }
            if (!CollectionUtils.isEmpty(rowIndexList)) {
                // The entity key is taken from the collection's type name, which is the current
                // tab's sub-entry.
                String entityKey = subDynamicObjects.getDynamicObjectType().getName();
                int[] rowArray = new int[rowIndexList.size()];
                for (int i = 0; i < rowIndexList.size(); i++) {
                    rowArray[i] = rowIndexList.get(i);
                }
                getModel().deleteEntryRows(entityKey, rowArray);
            }
        }
    }

    /**
     * Needs selected head rows; the deletion itself runs in confirmCallBack through
     * HeadFieldHelper.deleteEntryRows.
     */
    private void delHeadFieldShowConfirm() {
        EntryGrid entryGrid = getControl("headentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "MultiViewConfigPlugin_34", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        ConfirmCallBackListener confirm = new ConfirmCallBackListener(KEY_DELETE_HEADFIELD_CALLBACK, this);
        String msg = ResManager.loadKDString("是否删除该字段信息？", "MultiViewConfigPlugin_4", "hr-hspm-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirm);
    }

    /**
     * Grid of the active tab page, named tab key plus "entity".
     */
    private EntryGrid getCurrentSubEntity(boolean isMainArea) {
        String currentTab = getCurrentTab(isMainArea).getCurrentTab();
        return getControl(currentTab + "entity");
    }

    private Tab getCurrentTab(boolean isMainArea) {
        String tabName = isMainArea ? "maintab" : "sidetab";
        return getControl(tabName);
    }

    /**
     * Opens the field picker for the focused group. Root, an empty focus, top-level groups that
     * already have sub groups, and hrpi_empsuprel groups are refused. The picked fields arrive in
     * propertyChanged and then selectField.
     */
    private void addFieldPop(boolean isMainArea) {
        String focusNodeId = getFocusNodeId(isMainArea);
        if (!HRStringUtils.isEmpty(focusNodeId) && !"root".equals(focusNodeId)) {
            if (!focusNodeId.startsWith("sub_")) {
                if (!CollectionUtils.isEmpty(InfoGroupHelper.getSubGroupIds(getEntityData(isMainArea), focusNodeId))) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前信息组包含子分组，请在子分组中添加字段。", "MultiViewConfigPlugin_6", "hr-hspm-formplugin", new Object[0]));
                    return;
                }
                // Top-level ids are numeric, so Long.valueOf is safe here, whereas "sub_" ids
                // never reach this branch.
                if (isEpsuprel(Long.valueOf(focusNodeId))) {
                    return;
                }
            }
            String f7Key = isMainArea ? "selectinfogropfield" : "sideselectinfogropfield";
            // The picker's previous selection is cleared before it opens.
            clearF7Value(f7Key);
            BasedataEdit selectInfoGropF7 = getControl(f7Key);
            String text = ResManager.loadKDString("请选择字段", "MultiViewConfigPlugin_7", "hr-hspm-formplugin", new Object[0]);
            selectInfoGropF7.setCaption(new LocaleString(text));
            selectInfoGropF7.click();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择信息组，再添加字段。", "MultiViewConfigPlugin_5", "hr-hspm-formplugin", new Object[0]));
        }
    }

    /**
     * Returns true, after showing a tip, when the group's page is hrpi_empsuprel; a missing group
     * or page counts as false.
     */
    private boolean isEpsuprel(Long groupId) {
        DynamicObject dynamicObject = INFOGROUPPAGEREG_HELPER.queryOne(groupId);
        if (dynamicObject != null && dynamicObject.getDynamicObject("pageinfo") != null) {
            DynamicObject dy = dynamicObject.getDynamicObject("pageinfo");
            if ("hrpi_empsuprel".equals(dy.getString("number"))) {
                this.getView().showTipNotification(ResManager.loadKDString("系统已自动为您生成一套人员汇报关系内容，无需再配置字段。", "MultiViewConfigPlugin_37", "hr-hspm-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    @Override
    public void treeNodeDragged(TreeNodeDragEvent treeNodeDragEvent) {
        // Ignored in view mode, for a drop on itself, and for drops involving root.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            return;
        }
        String nodeId = (String) treeNodeDragEvent.getNodeId();
        String toParentId = (String) treeNodeDragEvent.getToParentId();
        if (nodeId.equals(toParentId) || "root".equals(nodeId) || "root".equals(toParentId)) {
            return;
        }
        // Only top-level groups, whose ids are numeric, can be dragged; "sub_" ids fail
        // NumberUtils.isCreatable.
        if (!NumberUtils.isCreatable(nodeId) || !NumberUtils.isCreatable(toParentId)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂时不支持子信息组的移动。", "MultiViewConfigPlugin_38", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        boolean isMainArea = InfoGroupHelper.isMainArea(((TreeView) treeNodeDragEvent.getSource()).getKey());
        // Removes the dragged row and reinserts it just before the row of the drop target.
        // Example: rows [root, A, B, C] with C dropped on A become [root, C, A, B].
        int index = getGroupIndex(isMainArea, nodeId);
        DynamicObjectCollection dynamicObjects = getEntityData(isMainArea);
        String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
        String groupIdKey = prex + "groupid";
        DynamicObject dynamicObject = dynamicObjects.remove(index);
        for (int idx = 0; idx < dynamicObjects.size(); idx++) {
            DynamicObject dy = dynamicObjects.get(idx);
            if (toParentId.equals(dy.getString(groupIdKey))) {
                dynamicObjects.add(idx, dynamicObject);
                break;
            }
        }
        // The reordered collection is written back, then the tree is rebuilt and the old focus
        // re-clicked so the grids match.
        getModel().updateEntryCache(dynamicObjects);
        refreshAndClickOldNode(isMainArea);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Selects the clicked group's row, so the field grids show its fields. For root or a
        // top-level group the children's fields are merged in first. The method then resets the
        // tabs, counts, op switches and header checkboxes.
        String nodeId = (String) evt.getNodeId();
        boolean isMainArea = InfoGroupHelper.isMainArea(((TreeView) evt.getSource()).getKey());
        // The data-changed flag is saved so this display-only work does not mark the record as
        // edited.
        boolean isChange = getModel().getDataChanged();
        // Unknown ids fall back to row 0 (see getGroupIndex).
        int groupIndex = getGroupIndex(isMainArea, nodeId);
        EntryGrid tableEntityGrid = getControl(InfoGroupHelper.getCurrentEntityKey(isMainArea));
        tableEntityGrid.selectRows(groupIndex);
        //父分组汇总展示其子分组下的字段
        if ("root".equals(nodeId) || !nodeId.startsWith("sub_")) {
            showParentGroupFields(isMainArea);
        }
        removeDefaultRow(isMainArea, groupIndex);
        Tab tab = getCurrentTab(isMainArea);
        // The text tab is always activated after a click, and every tab's caption is recomputed.
        String tabValue = tab.getKey() + InfoGroupFieldCategroyEnum.TEXT.getCode();
        tab.activeTab(tabValue);
        for (Control control : tab.getItems()) {
            setTableTextWithFiedlCount(control.getKey());
        }
        // Root disables the op panel and all three field grids, because fields belong to groups
        // only.
        switchEnableOp(isMainArea, tab.getKey(), !"root".equals(nodeId));
        updateFieldNum(tabValue + "entity");
        this.setGroupOp(isMainArea);
        // Restores "unchanged" when the record was unchanged before the click.
        if (!isChange) {
            getModel().setDataChanged(false);
        }
    }

    /**
     * Enables or disables the area's op panel and the text, image and attachment grids of the
     * given tab.
     */
    private void switchEnableOp(boolean isMainArea, String tab, boolean enable) {
        String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
        this.getView().setEnable(enable, prex + "allopflex");
        this.getView().setEnable(enable, tab + InfoGroupFieldCategroyEnum.TEXT.getCode() + "entity");
        this.getView().setEnable(enable, tab + InfoGroupFieldCategroyEnum.IMG.getCode() + "entity");
        this.getView().setEnable(enable, tab + InfoGroupFieldCategroyEnum.ATTACH.getCode() + "entity");
    }

    /**
     * 保存、编辑前校验并同步配置
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if (HRStringUtils.equals("save", source.getOperateKey()) || HRStringUtils.equals("edit", source.getOperateKey())) {
            if (!"C".equals(getModel().getValue("status"))) {
                getModel().setValue("status", "C");
            }
            if ((boolean) getModel().getValue("issyspreset")) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("无法编辑系统预置的方案。", "MultiViewConfigPlugin_36", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            if (CollectionUtils.isEmpty(getModel().getEntryEntity("headentity"))) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请选择档案顶部的人员卡片字段。", "MultiViewConfigPlugin_8", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            //保存同步字段
            Tuple<Boolean, String> result = InfoGroupSynAndValidatorHelper.synAndValidate(this.getView());
            if (result == null || !result.item1) {
                args.setCancel(true);
                this.getView().showErrorNotification(result != null ? result.item2 : "");
            }
            // Records the modification time on the model.
            getModel().setValue("modifytime", new Date());
        }
    }

    /**
     * 在保存或编辑后重新加载数据
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Reloads after save or edit; the refresh runs beforeBindData and afterBindData again,
        // which resync the data and rebuild both trees.
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        if (HRStringUtils.equals(operate.getOperateKey(), "save") || HRStringUtils.equals(operate.getOperateKey(), "edit")) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 设置复选框
     */
    private void setGroupOp(boolean isMainArea) {
        // Copies the focused group row's all-flags into the area's header checkboxes. It writes
        // through DynamicProperty.setValueFast on the data entity, not the model's setValue, so
        // execAllOp and execIsAllowAdd do not fire. Root resets all four to false.
        String groupId = getFocusNodeId(isMainArea);
        String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
        if ("root".equals(groupId)) {
            setGroupOpValue(prex, false, false, false, false);
            this.getView().updateView(prex + "allopflex");
            return;
        }
        DynamicObjectCollection dynamicObjects = getEntityData(isMainArea);
        // No group rows: checkboxes are left as they are.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        String groupIdKey = prex + "groupid";
        String iseditallKey = prex + "allisedit";
        String isrequiredallKey = prex + "allisrequired";
        String isauditallKey = prex + "allisaudit";
        String isAllowAddKey = prex + "isallowadd";
        Optional<DynamicObject> optional = dynamicObjects.stream().filter(val -> groupId.equals(val.getString(groupIdKey))).findAny();
        // A focus id without a matching row leaves the checkboxes unchanged.
        if (!optional.isPresent()) {
            return;
        }
        DynamicObject currentDy = optional.get();
        Boolean isEditAll = currentDy.getBoolean(iseditallKey);
        Boolean isRequiredAll = currentDy.getBoolean(isrequiredallKey);
        Boolean isAuditAll = currentDy.getBoolean(isauditallKey);
        Boolean isAllowAdd = currentDy.getBoolean(isAllowAddKey);
        setGroupOpValue(prex, isEditAll, isRequiredAll, isAuditAll, isAllowAdd);
        // Enables or disables the checkboxes according to the group's page before the panel is
        // redrawn.
        InfoGroupHelper.setGroupOpEnable(this.getView(), getCurrentGroupPageNumber(isMainArea), prex);
        this.getView().updateView(prex + "allopflex");
    }

    /**
     * Header properties are prex+"iseditall", prex+"isrequiredall", prex+"isauditall" and
     * prex+"isallowaddop", while group rows hold prex+"allisedit", prex+"allisrequired",
     * prex+"allisaudit" and prex+"isallowadd".
     */
    private void setGroupOpValue(String prex, Boolean isEditAll, Boolean isRequiredAll, Boolean isAuditAll, Boolean isAllowAdd) {
        DynamicProperty editProperty = getModel().getDataEntityType().getProperty(prex + "iseditall");
        editProperty.setValueFast(getModel().getDataEntity(), isEditAll);
        DynamicProperty requiredProperty = getModel().getDataEntityType().getProperty(prex + "isrequiredall");
        requiredProperty.setValueFast(getModel().getDataEntity(), isRequiredAll);
        DynamicProperty auditProperty = getModel().getDataEntityType().getProperty(prex + "isauditall");
        auditProperty.setValueFast(getModel().getDataEntity(), isAuditAll);
        String isAllowAddOpKey = prex + "isallowadd" + "op";
        DynamicProperty isAllowAddProperty = getModel().getDataEntityType().getProperty(isAllowAddOpKey);
        isAllowAddProperty.setValueFast(getModel().getDataEntity(), isAllowAdd);
    }

    /**
     * Page number of the focused top-level group, or null when the group has no page. The focus
     * must be a real group, since "root" would not parse as a Long.
     */
    private String getCurrentGroupPageNumber(boolean isMainArea) {
        String currenMainGroupId = this.getCurrentMainGroupId(isMainArea);
        if (HRStringUtils.isNotEmpty(currenMainGroupId)) {
            DynamicObject group = INFOGROUPPAGEREG_HELPER.queryOne("pageinfo", Long.valueOf(currenMainGroupId));
            if (group != null && group.getDynamicObject("pageinfo") != null) {
                return group.getDynamicObject("pageinfo").getString("number");
            }
        }
        return null;
    }

    /**
     * Rebuilds a top-level group's displayed fields as copies of all its children's fields, in
     * child order and per sub-entry, with default rows removed. A root without children instead
     * has its sub-entry cleared.
     */
    private void showParentGroupFields(boolean isMainArea) {
        String entityKey = InfoGroupHelper.getCurrentEntityKey(isMainArea);
        EntryGrid entityGrid = getControl(entityKey);
        // treeNodeClick selects the group row before calling, so oldRows[0] is the focused group.
        int[] oldRows = entityGrid.getSelectRows();
        String focusId = getFocusNodeId(isMainArea);
        if (HRStringUtils.isEmpty(focusId)) {
            focusId = "root";
        }
        DynamicObjectCollection dynamicObjects = getEntityData(isMainArea);
        List<String> childIds = InfoGroupHelper.getSubGroupIds(dynamicObjects, focusId);
        if (CollectionUtils.isEmpty(childIds)) {
            if ("root".equals(focusId) && getSubEntitiyData(isMainArea) != null) {
                getModel().deleteEntryData(getSubEntityKey(isMainArea));
            }
            return;
        }
        int oldRowIndex = oldRows[0];
        List<SubEntryProp> subEntryPropList = InfoGroupHelper.getSubEntryProp(dynamicObjects.getDynamicObjectType().getProperties());
        for (SubEntryProp subEntryProp : subEntryPropList) {
            DynamicObjectCollection fields = (DynamicObjectCollection) subEntryProp.getValue(dynamicObjects.get(oldRowIndex));
            // The parent's own rows are cleared first, so repeated clicks never duplicate copies.
            fields.clear();
            for (String childId : childIds) {
                int index = getGroupIndex(isMainArea, childId);
                DynamicObjectCollection subDynamicObjects = (DynamicObjectCollection) subEntryProp.getValue(dynamicObjects.get(index));
                if (!CollectionUtils.isEmpty(subDynamicObjects)) {
                    if (InfoGroupHelper.existDefaultRow(subDynamicObjects)) {
                        // The child's default row is removed in place so it is not copied.
                        subDynamicObjects.remove(0);
                    }
                    for (DynamicObject dynamicObject : subDynamicObjects) {
                        DynamicObject newDy = fields.addNew();
                        HRDynamicObjectUtils.copy(dynamicObject, newDy);
                    }
                }
            }
        }
        // Writes the merged rows back, redraws the group grid, and reselects the row because
        // updateView resets the selection.
        getModel().updateEntryCache(dynamicObjects);
        this.getView().updateView(dynamicObjects.getDynamicObjectType().getName());
        entityGrid.selectRows(oldRowIndex);
    }

    /**
     * Removes the default row from each sub-entry of the group at the index; an index beyond the
     * rows is ignored.
     */
    private void removeDefaultRow(boolean isMainArea, int groupIndex) {
        DynamicObjectCollection dynamicObjects = getEntityData(isMainArea);
        if (!CollectionUtils.isEmpty(dynamicObjects) && dynamicObjects.size() > groupIndex) {
            DynamicObject group = dynamicObjects.get(groupIndex);
            List<SubEntryProp> subEntryProps = InfoGroupHelper.getSubEntryProp(dynamicObjects.getDynamicObjectType().getProperties());
            for (SubEntryProp subEntryProp : subEntryProps) {
                DynamicObjectCollection fields = (DynamicObjectCollection) subEntryProp.getValue(group);
                if (InfoGroupHelper.existDefaultRow(fields)) {
                    fields.remove(0);
                }
            }
            getModel().updateEntryCache(dynamicObjects);
        }
    }

    /**
     * Returns the index of the first row whose groupid equals nodeId, or 0 when none does, so
     * callers fall back to the first row.
     */
    private int getGroupIndex(boolean isMainArea, String nodeId) {
        DynamicObjectCollection dynamicObjectCollection = getEntityData(isMainArea);
        int size = dynamicObjectCollection.size();
        String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
        String groupId = prex + "groupid";
        for (int i = 0; i < size; i++) {
            DynamicObject dy = dynamicObjectCollection.get(i);
            if (HRStringUtils.equals(dy.getString(groupId), nodeId)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String infoGroupName = (String) closedCallBackEvent.getReturnData();
        if (HRStringUtils.isEmpty(infoGroupName)) {
            return;
        }
        if ("hspm_infogroupedit_pop".equals(actionId)) {
            // The area comes from the page cache, written by editInfoGroup or showAddSubgroupPop
            // before the pop-up opened.
            boolean isMainArea = Boolean.parseBoolean(getPageCache().get("isMainArea"));
            String currentMainGroupId = getCurrentMainGroupId(isMainArea);
            // Without a main group id the rename cannot be placed, so it stops.
            if (HRStringUtils.isEmpty(currentMainGroupId)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("数据异常，请刷新页面重试。", "MultiViewConfigPlugin_25", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            Map<String, String> infoGroupNameItems = JSON.parseObject(infoGroupName, Map.class);
            String focusNodeId = getFocusNodeId(isMainArea);
            DynamicObjectCollection dynamicObjects = getEntityData(isMainArea);
            String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
            String groupIdKey = prex + "groupid";
            String groupNameKey = prex + "groupname";
            String parentGroupIdKey = prex + "parentgroupid";
            int opIndex = -1;
            // Checks name uniqueness while locating the focused row. A sub group is compared only
            // with rows under the same parent; a top-level group only with other top-level rows.
            // The focused row itself is skipped.
            for (int index = 0; index < dynamicObjects.size(); index++) {
                DynamicObject dynamicObject = dynamicObjects.get(index);
                String groupId = dynamicObject.getString(groupIdKey);
                if (focusNodeId.equals(groupId)) {
                    opIndex = index;
                } else {
                    if (focusNodeId.startsWith("sub_")) {
                        if (currentMainGroupId != null && currentMainGroupId.equals(dynamicObject.getString(parentGroupIdKey))
                                && LocaleStringUtil.existEquals(infoGroupNameItems, dynamicObject.getLocaleString(groupNameKey))) {
                            this.getView().showTipNotification(ResManager.loadKDString("已存在姓名为“**”的信息组。", "MultiViewConfigPlugin_26", "hr-hspm-formplugin", new Object[0]));
                            return;
                        }
                    } else if (LocaleStringUtil.existEquals(infoGroupNameItems, dynamicObject.getLocaleString(groupNameKey)) && !groupId.startsWith("sub_")) {
                        this.getView().showTipNotification(ResManager.loadKDString("已存在姓名为“**”的信息组。", "MultiViewConfigPlugin_26", "hr-hspm-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            // Writes the new name at the focused row only when that row was found, then rebuilds
            // and re-clicks the tree.
            if (opIndex >= 0) {
                getModel().setValue(groupNameKey, infoGroupNameItems, opIndex);
            }
            refreshAndClickOldNode(isMainArea);
        } else if ("hspm_addsubinfogroup_pop".equals(actionId)) {
            addSubGroup(infoGroupName);
        }
    }

    /**
     * Adds a sub group under the focused top-level group. Clicks that make it here always come
     * through addInfoGroup, which refuses a "sub_" focus, so parentId equals focusNodeId and
     * parentDynamicObject is the focused row itself.
     */
    private void addSubGroup(String infoGroupName) {
        Map<String, String> infoGroupNameItems = JSON.parseObject(infoGroupName, Map.class);
        boolean isMainArea = Boolean.parseBoolean(getPageCache().get("isMainArea"));
        String focusNodeId = getFocusNodeId(isMainArea);
        DynamicObjectCollection dynamicObjects = getEntityData(isMainArea);
        List<String> subGroupIds = InfoGroupHelper.getSubGroupIds(dynamicObjects, focusNodeId);
        String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
        String groupNameKey = prex + "groupname";
        // The merged fields shown for the parent are cleared before the new child is added.
        getModel().deleteEntryData(getSubEntityKey(isMainArea));
        this.getView().updateView(getSubEntityKey(isMainArea));
        String parentId = getCurrentMainGroupId(isMainArea);
        DynamicObject parentDynamicObject = null;
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            String id = dynamicObject.getString(prex + "groupid");
            if (id != null && id.equals(parentId)) {
                parentDynamicObject = dynamicObject;
            }
            if (!focusNodeId.equals(id)) {
                continue;
            }
            boolean empty = CollectionUtils.isEmpty(subGroupIds);
            // A child with the same name under this parent stops the addition with a tip.
            if (!empty && isExist(dynamicObjects, subGroupIds, prex, infoGroupNameItems, i)) {
                return;
            }
            if (parentDynamicObject != null) {
                String alliseditKey = prex + "allisedit";
                String allisrequiredKey = prex + "allisrequired";
                String isallowaddKey = prex + "isallowadd";
                // addNew appends the child after its parent, which refreshTreeNode needs in order
                // to attach it. The child inherits the parent's edit, required and allow-add
                // flags.
                DynamicObject subInfoGroupDy = dynamicObjects.addNew();
                subInfoGroupDy.set(alliseditKey, parentDynamicObject.get(alliseditKey));
                subInfoGroupDy.set(allisrequiredKey, parentDynamicObject.get(allisrequiredKey));
                subInfoGroupDy.set(isallowaddKey, parentDynamicObject.get(isallowaddKey));
                // The "sub_" prefix is what the rest of the code uses to tell sub groups from
                // top-level groups.
                subInfoGroupDy.set(prex + "groupid", "sub_" + System.currentTimeMillis());
                subInfoGroupDy.set(prex + "parentgroupid", id);
                subInfoGroupDy.set(groupNameKey, infoGroupNameItems);
                if (isMainArea) {
                    subInfoGroupDy.set("mainconfigarea", parentDynamicObject.getString("mainconfigarea"));
                }
                // Only the first child receives the parent's required fields; later children start
                // empty.
                if (empty) {
                    addInfoGroupFieldEntity(subInfoGroupDy, focusNodeId, isMainArea);
                }
            }
            break;
        }
        getModel().updateEntryCache(dynamicObjects);
        this.getView().updateView(dynamicObjects.getDynamicObjectType().getName());
        refreshAndClickOldNode(isMainArea);
    }

    /**
     * Scans from the parent's row onward for one of its children whose name matches, showing a tip
     * and returning true on the first match.
     */
    private boolean isExist(DynamicObjectCollection dynamicObjects, List<String> subGroupIds, String prex, Map<String, String> infoGroupNameItems, int idx) {
        String groupIdKey = prex + "groupid";
        String groupNameKey = prex + "groupname";
        Set<String> childSet = subGroupIds.stream().collect(Collectors.toSet());
        while (idx < dynamicObjects.size()) {
            if (childSet.contains(dynamicObjects.get(idx).getString(groupIdKey))
                    && LocaleStringUtil.existEquals(infoGroupNameItems, dynamicObjects.get(idx).getLocaleString(groupNameKey))) {
                this.getView().showTipNotification(ResManager.loadKDString("该名字的子信息组已经存在。", "MultiViewConfigPlugin_9", "hr-hspm-formplugin", new Object[0]));
                return true;
            }
            idx++;
        }
        return false;
    }

    /**
     * Opens the rename pop-up with the focused row's current name; the result is applied in
     * closedCallBack under "hspm_infogroupedit_pop".
     */
    private void editInfoGroup(boolean isMainArea) {
        String focusNodeId = getFocusNodeId(isMainArea);
        if (HRStringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要更新的组。", "MultiViewConfigPlugin_10", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        if ("root".equals(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不能编辑根节点。", "MultiViewConfigPlugin_24", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        ILocaleString infoGroupName = null;
        DynamicObjectCollection dynamicObjects = getEntityData(isMainArea);
        String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            String groupId = prex + "groupid";
            String groupName = prex + "groupname";
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (focusNodeId.equals(dynamicObject.getString(groupId))) {
                    infoGroupName = dynamicObject.getLocaleString(groupName);
                    break;
                }
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("hspm_infogroupedit_pop");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hspm_infogroupedit_pop"));
        formShowParameter.setCustomParam("infogroupname", infoGroupName);
        getPageCache().put("isMainArea", String.valueOf(isMainArea));
        this.getView().showForm(formShowParameter);
    }

    private void delInfoGroup(boolean isMainArea) {
        String focusNodeId = getFocusNodeId(isMainArea);
        if (HRStringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的组。", "MultiViewConfigPlugin_11", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        // A selected group row is required because both delete paths work from the selection.
        String entityKey = InfoGroupHelper.getCurrentEntityKey(isMainArea);
        EntryGrid entryGrid = getControl(entityKey);
        if (entryGrid.getSelectRows().length == 0) {
            throw new KDBizException(ResManager.loadKDString("数据异常，请刷新页面重试。", "MultiViewConfigPlugin_25", "hr-hspm-formplugin", new Object[0]));
        }
        // Sub groups go through delSubInfoGroup, which may refuse; top-level groups are removed
        // with their children and multi-level menu references.
        if (focusNodeId.startsWith("sub_")) {
            if (!delSubInfoGroup(isMainArea, focusNodeId, entryGrid)) {
                return;
            }
        } else {
            delMainInfoGroup(isMainArea, focusNodeId);
            //删除组时同步删除关联的多级菜单引用
            InfoGroupHelper.delRelationMultiLevelMenu(this.getView(), focusNodeId);
        }
        // After caching, the tree is rebuilt and root is clicked.
        getModel().updateCache();
        initInfoGroup(isMainArea);
    }

    /**
     * Deletes the focused sub group and rebuilds its parent's state. Example: parent P with
     * [sub_1, sub_2, sub_3] losing sub_2 gets copies of the fields of sub_1 and sub_3, and its
     * relation set to their field groups. Returns false when deletion is refused.
     */
    private boolean delSubInfoGroup(boolean isMainArea, String focusNodeId, EntryGrid entryGrid) {
        Map<String, Object> focusNode = getFocusNode(isMainArea);
        String parentId = (String) focusNode.get("parentid");
        DynamicObjectCollection dynamicObjects = getEntityData(isMainArea);
        int parentIndex = getGroupIndex(isMainArea, parentId);
        List<String> childIds = InfoGroupHelper.getSubGroupIds(dynamicObjects, parentId);
        // The parent must have at least one child, since the focused node is one.
        if (CollectionUtils.isEmpty(childIds)) {
            throw new KDBizException(ResManager.loadKDString("数据异常，请刷新页面重试。", "MultiViewConfigPlugin_25", "hr-hspm-formplugin", new Object[0]));
        }
        // In a multi-row group with required fields and more than one child, the first child
        // (which got the required fields) cannot be deleted.
        if (childIds.size() > 1 && focusNodeId.equals(childIds.get(0)) && !InfoGroupHelper.isSingleRowTpl(getCurrentGroupPageNumber(isMainArea))) {
            String requiredFields = getRequiredFields(parentId);
            if (HRStringUtils.isNotEmpty(requiredFields) && !" ".equals(requiredFields)) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许删除多行表信息组中第一个包含必填字段的子组。", "MultiViewConfigPlugin_41", "hr-hspm-formplugin", new Object[0]));
                return false;
            }
        }
        List<SubEntryProp> subEntryPropList = InfoGroupHelper.getSubEntryProp(dynamicObjects.getDynamicObjectType().getProperties());
        for (SubEntryProp subEntryProp : subEntryPropList) {
            DynamicObjectCollection fields = (DynamicObjectCollection) subEntryProp.getValue(dynamicObjects.get(parentIndex));
            // The parent's displayed fields are cleared before being rebuilt below.
            fields.clear();
        }
        // Deleting the only child turns the parent back into a plain group that holds its required
        // fields again.
        if (childIds.size() == 1) {
            addInfoGroupFieldEntity(dynamicObjects.get(parentIndex), parentId, isMainArea);
        } else if (childIds.size() > 1) {
            // In a single-row group, deleting the first child hands the required fields to the
            // next child.
            if (focusNodeId.equals(childIds.get(0)) && InfoGroupHelper.isSingleRowTpl(getCurrentGroupPageNumber(isMainArea))) {
                int nextSubGroupIndex = getGroupIndex(isMainArea, childIds.get(1));
                addInfoGroupFieldEntity(dynamicObjects.get(nextSubGroupIndex), parentId, isMainArea);
            }
            for (SubEntryProp subEntryProp : subEntryPropList) {
                DynamicObjectCollection fields = (DynamicObjectCollection) subEntryProp.getValue(dynamicObjects.get(parentIndex));
                for (int index = 0; index < childIds.size(); index++) {
                    String childId = childIds.get(index);
                    if (focusNodeId.equals(childId)) {
                        continue;
                    }
                    int groupIndex = getGroupIndex(isMainArea, childId);
                    DynamicObjectCollection subDynamicObjects = (DynamicObjectCollection) subEntryProp.getValue(dynamicObjects.get(groupIndex));
                    if (CollectionUtils.isEmpty(subDynamicObjects)) {
                        continue;
                    }
                    InfoGroupHelper.removeDefaultRowIFAbsent(subDynamicObjects);
                    for (DynamicObject dynamicObject : subDynamicObjects) {
                        DynamicObject newDy = fields.addNew();
                        HRDynamicObjectUtils.copy(dynamicObject, newDy);
                    }
                }
            }
            // The parent's relation becomes the groups used by the remaining children, joined by
            // commas.
            String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
            String groupIdKey = prex + "groupid";
            String parentGroupIdKey = prex + "parentgroupid";
            String relationKey = prex + "relation";
            Set<Long> relationGroupIds = new HashSet<>();
            for (DynamicObject dy : dynamicObjects) {
                String gId = dy.getString(groupIdKey);
                if (!parentId.equals(dy.getString(parentGroupIdKey)) || focusNodeId.equals(gId)) {
                    continue;
                }
                for (SubEntryProp subEntryProp : subEntryPropList) {
                    DynamicObjectCollection fields = (DynamicObjectCollection) subEntryProp.getValue(dy);
                    relationGroupIds.addAll(InfoGroupFieldHelper.getGroupId(fields));
                }
            }
            String relationStr = StringUtils.join(relationGroupIds.toArray(), ",");
            getModel().setValue(relationKey, relationStr, parentIndex);
        }
        // Removes the row at the selected index, which treeNodeClick set to the focused sub group.
        dynamicObjects.remove(entryGrid.getSelectRows()[0]);
        getModel().updateEntryCache(dynamicObjects);
        this.getView().updateView(dynamicObjects.getDynamicObjectType().getName());
        return true;
    }

    /**
     * Deletes the selected top-level row and every row whose parentgroupid is its id, scanning
     * from that row on, since children follow their parent. Example: [root, A, sub_a1, B] with A
     * at row 1 deletes rows 1 and 2.
     */
    private void delMainInfoGroup(boolean isMainArea, String focusNodeId) {
        String entityKey = InfoGroupHelper.getCurrentEntityKey(isMainArea);
        EntryGrid entryGrid = getControl(entityKey);
        String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
        String groupIdKey = prex + "groupid";
        String parentIdKey = prex + "parentgroupid";
        DynamicObject[] datas = entryGrid.getEntryData().getDataEntitys();
        List<Integer> rowIndexList = new ArrayList<>(datas.length);
        int row = entryGrid.getSelectRows()[0];
        rowIndexList.add(row);
        for (int index = row; index < datas.length; index++) {
            if (focusNodeId.equals(datas[index].getString(parentIdKey))) {
                rowIndexList.add(index);
            }
        }
        int[] selectRows = new int[rowIndexList.size()];
        for (int i = 0; i < rowIndexList.size(); i++) {
            selectRows[i] = rowIndexList.get(i);
        }
        getModel().deleteEntryRows(entityKey, selectRows);
    }

    /**
     * Null when no file type is chosen.
     */
    private Long getErFileTypeId() {
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue("erfiletype");
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return null;
    }

    /**
     * Needs a file type. With root or no focus it adds top-level groups through the group picker,
     * keeping within the main-area cap. With a group focus it adds a sub group, refusing nesting
     * and hrpi_empsuprel groups.
     */
    private void addInfoGroup(boolean isMainArea) {
        Long erFileTypeId = getErFileTypeId();
        if (erFileTypeId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择适用的档案类型。", "MultiViewConfigPlugin_12", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        String focusNodeId = getFocusNodeId(isMainArea);
        if (HRStringUtils.isEmpty(focusNodeId) || "root".equals(focusNodeId)) {
            if (isMainArea && isBeyongMainAreaQuantityLimit(1)) {
                return;
            }
            clickSelectInfoGropF7(isMainArea, erFileTypeId);
        } else {
            if (InfoGroupFieldHelper.isSubGroup(focusNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能再添加子信息组。", "MultiViewConfigPlugin_13", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            if (isEpsuprel(Long.valueOf(focusNodeId))) {
                return;
            }
            // isHasField returns false when the group already holds real fields, so the user must
            // first confirm that they will be cleared.
            if (!isHasField(isMainArea)) {
                addSubGroupConfirm(isMainArea);
            } else {
                showAddSubgroupPop(isMainArea);
            }
        }
    }

    /**
     * Prompt text comes from InfoGroupHelper.queryPromptForString for "addgroup", with a built-in
     * message when it is empty.
     */
    private void addSubGroupConfirm(boolean isMainArea) {
        String callBackId = isMainArea ? KEY_ADD_SUBGROUP_CALLBACK : KEY_SIDE_ADD_SUBGROUP_CALLBACK;
        ConfirmCallBackListener confirm = new ConfirmCallBackListener(callBackId, this);
        String msg = InfoGroupHelper.queryPromptForString(this.getView(), "addgroup");
        if (HRStringUtils.isEmpty(msg)) {
            msg = ResManager.loadKDString("在信息组下添加子信息组，只可在子信息组下配置字段，信息组已配置的字段将被清除，请选择是否继续？", "MultiViewConfigPlugin_14", "hr-hspm-formplugin", new Object[0]);
        }
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirm);
    }

    /**
     * The area is stored in the page cache for closedCallBack, which passes the result to
     * addSubGroup.
     */
    private void showAddSubgroupPop(boolean isMainArea) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("hspm_addsubinfogroup_pop");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hspm_addsubinfogroup_pop"));
        getPageCache().put("isMainArea", String.valueOf(isMainArea));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns true when the focused group already has sub groups, or when every field sub-entry
     * holds at most its default row. Returns false as soon as one holds a real field. Example:
     * text rows [default row, X] give 2 > 1, so false.
     */
    private boolean isHasField(boolean isMainArea) {
        if (!CollectionUtils.isEmpty(InfoGroupHelper.getSubGroupIds(getEntityData(isMainArea), this.getFocusNodeId(isMainArea)))) {
            return true;
        }
        EntryGrid entryGrid = getControl(InfoGroupHelper.getCurrentEntityKey(isMainArea));
        List<String> list = entryGrid.getSubEntryGrids();
        for (String entityKey : list) {
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(entityKey);
            if (!CollectionUtils.isEmpty(dynamicObjects) && dynamicObjects.size() > (InfoGroupHelper.existDefaultRow(dynamicObjects) ? 1 : 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empties a multi-select picker's current value in place; other value types are left as they
     * are.
     */
    private void clearF7Value(String f7Control) {
        Object selectedValues = getModel().getValue(f7Control);
        if (selectedValues instanceof DynamicObjectCollection) {
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) selectedValues;
            dynamicObjects.clear();
        }
    }

    /**
     * Filters the group picker by file type, business type and area (main also accepts common
     * groups). It excludes the hrpi_pereduexpcert page and groups already in the area, then opens
     * it; the pick arrives in selectGroup.
     */
    private void clickSelectInfoGropF7(boolean isMainArea, Long erFileTypeId) {
        String f7Key = isMainArea ? "selectinfogrop" : "sideselectinfogrop";
        clearF7Value(f7Key);
        BasedataEdit selectInfoGropF7 = getControl(f7Key);
        // Creates the filter list when the control has none, so the add calls below have a list to
        // append to.
        if (CollectionUtils.isEmpty(selectInfoGropF7.getQFilters())) {
            selectInfoGropF7.setQFilters(new ArrayList<>());
        }
        selectInfoGropF7.getQFilters().add(new QFilter("group", "=", erFileTypeId));
        selectInfoGropF7.getQFilters().add(InfoGroupHelper.getBusinessTypeFilter(this.getView()));
        String configArea = InfoGroupHelper.getConfigArea(isMainArea).getValue();
        QFilter areaFilter = new QFilter("viewlocation", "=", configArea);
        if (ConfigAreaEnum.MAIN.getValue().equals(configArea)) {
            areaFilter.or("viewlocation", "=", ConfigAreaEnum.COMMON.getValue());
        }
        selectInfoGropF7.getQFilters().add(areaFilter);
        selectInfoGropF7.getQFilters().add(new QFilter("pageinfo", "!=", "hrpi_pereduexpcert"));
        Set<Long> selectedGroupIds = InfoGroupFieldHelper.selectedGroupIds(getEntityData(isMainArea));
        if (!CollectionUtils.isEmpty(selectedGroupIds)) {
            List<Long> selectedGroupList = new ArrayList<>(selectedGroupIds);
            selectInfoGropF7.getQFilters().add(new QFilter("id", "not in", selectedGroupList));
        }
        String text = ResManager.loadKDString("请选择信息组", "MultiViewConfigPlugin_15", "hr-hspm-formplugin", new Object[0]);
        selectInfoGropF7.setCaption(new LocaleString(text));
        selectInfoGropF7.click();
    }

    /**
     * Converts the picked groups to id, name, page number and (main only) viewlocation. It caches
     * their required fields, appends the rows and resets the tree to root. A pick over the
     * main-area cap is rejected as a whole.
     */
    private void selectGroup(boolean isMainArea, DynamicObjectCollection selectList) {
        if (isMainArea && isBeyongMainAreaQuantityLimit(selectList.size())) {
            return;
        }
        List<Map<String, Object>> list = selectList.stream().map(val -> {
            DynamicObject selectData = val.getDynamicObject("fbasedataid");
            putRequiredfields(selectData);
            Map<String, Object> map = new HashMap<>(2);
            map.put("id", selectData.getString("id"));
            map.put("name", selectData.getLocaleString("name"));
            DynamicObject pageInfog = selectData.getDynamicObject("pageinfo");
            if (pageInfog != null) {
                map.put("number", pageInfog.getString("number"));
            }
            if (isMainArea) {
                map.put("viewlocation", selectData.getString("viewlocation"));
            }
            return map;
        }).collect(Collectors.toList());
        addGroupEntity(isMainArea, list);
        initInfoGroup(isMainArea);
    }

    /**
     * Counts top-level main-area rows and rejects additions past MAX_MAINAREA_GROUP_SIZE. Example:
     * 9 existing plus 2 picked gives 11 > 10, so a toast is shown and true returned. Employee
     * models are never limited.
     */
    private boolean isBeyongMainAreaQuantityLimit(int addCount) {
        if (!InfoGroupHelper.isEmployee(this.getModel())) {
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("maingroupentity");
            int currentCount = 0;
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                String groupIdkey = ConfigAreaEnum.MAIN.getCode() + "groupid";
                for (DynamicObject dy : dynamicObjects) {
                    String groupId = dy.getString(groupIdkey);
                    if (HRStringUtils.isNotEmpty(groupId) && !"root".equals(groupId) && !groupId.startsWith("sub_")) {
                        currentCount++;
                    }
                }
            }
            if (currentCount + addCount > MAX_MAINAREA_GROUP_SIZE) {
                String msg = ResManager.loadKDString("为了让您有更好的体验，主页区域不可配置10个以上的信息组。若需要配置10个以上的信息组，请您前往侧边栏配置。", "MultiViewConfigPlugin_29", "hr-hspm-formplugin", new Object[0]);
                this.getView().showConfirm(msg, MessageBoxOptions.Toast);
                return true;
            }
        }
        return false;
    }

    /**
     * Caches the group's required-field list under "requiredfields" plus its id, with null stored
     * as "".
     */
    private void putRequiredfields(DynamicObject dynamicObject) {
        String requiredFields = dynamicObject.getString("requiredfields");
        if (requiredFields == null) {
            requiredFields = "";
        }
        long groupId = dynamicObject.getLong("id");
        getPageCache().put("requiredfields" + groupId, requiredFields);
    }

    /**
     * Reads the cached required-field list, querying the group and caching it on a miss.
     */
    private String getRequiredFields(String groupId) {
        String requiredFields = getPageCache().get("requiredfields" + groupId);
        if (requiredFields == null) {
            DynamicObject dynamicObject = INFOGROUPPAGEREG_HELPER.queryOne(Long.valueOf(groupId));
            requiredFields = dynamicObject.getString("requiredfields");
            if (requiredFields == null) {
                requiredFields = "";
            }
            putRequiredfields(dynamicObject);
            return requiredFields;
        }
        return requiredFields;
    }

    /**
     * On a file type change, clears the group rows and root markers, so getRootTree recreates the
     * root rows. It then loads preset, enabled groups of that type (except hrpi_pereduexpcert)
     * ordered by number, and rebuilds the trees.
     */
    private void setDefaultGroup(Long erFileTypeId) {
        getModel().deleteEntryData("maingroupentity");
        getPageCache().put("root" + ConfigAreaEnum.MAIN.getCode(), null);
        if (!InfoGroupHelper.isEmployee(this.getModel())) {
            getModel().deleteEntryData("sidegroupentity");
            getPageCache().put("root" + ConfigAreaEnum.SIDE.getCode(), null);
        }
        QFilter typeFilter = new QFilter("group", "=", erFileTypeId)
                .and(InfoGroupHelper.getBusinessTypeFilter(this.getView()))
                .and("preset", "=", Boolean.TRUE).and("pageinfo", "!=", "hrpi_pereduexpcert").and("enable", "=", "1");
        DynamicObject[] dyArray = INFOGROUPPAGEREG_HELPER.query(SELECT_PROPERTIS, new QFilter[]{typeFilter}, "number");
        if (dyArray != null && dyArray.length > 0) {
            // Main and common groups go to the main area; side groups go to the side area only for
            // non-employee models.
            List<Map<String, Object>> list = Stream.of(dyArray).filter(val -> ConfigAreaEnum.MAIN.getValue().equals(val.getString("viewlocation"))
                            || ConfigAreaEnum.COMMON.getValue().equals(val.getString("viewlocation")))
                    .map(val -> changeToMapInfo(val)).collect(Collectors.toList());
            addGroupEntity(true, list);
            if (!InfoGroupHelper.isEmployee(this.getModel())) {
                List<Map<String, Object>> sideList = Stream.of(dyArray).filter(val -> ConfigAreaEnum.SIDE.getValue().equals(val.getString("viewlocation")))
                        .map(val -> changeToMapInfo(val)).collect(Collectors.toList());
                addGroupEntity(false, sideList);
            }
        }
        initInfoGroup(true);
        if (!InfoGroupHelper.isEmployee(this.getModel())) {
            initInfoGroup(false);
        }
    }

    /**
     * Prepares a group's page metadata, caches its required fields and returns the map that
     * addGroupEntity consumes.
     */
    private Map<String, Object> changeToMapInfo(DynamicObject val) {
        InfoGroupFieldHelper.handlePageMeta(Long.valueOf(val.getString("id")));
        putRequiredfields(val);
        Map<String, Object> map = new HashMap<>(4);
        map.put("id", val.getString("id"));
        map.put("name", val.getLocaleString("name"));
        DynamicObject pageInfo = val.getDynamicObject("pageinfo");
        if (pageInfo != null) {
            map.put("number", pageInfo.getString("number"));
        }
        map.put("viewlocation", val.getString("viewlocation"));
        return map;
    }

    /**
     * Inserts the group's required fields into the sub-entry of their category. Rows are appended
     * when the sub-entry is empty, otherwise put at the front. Example: required "a,b" with a text
     * and b attachment puts a in the text sub-entry and b in the attachment one.
     */
    private void addInfoGroupFieldEntity(DynamicObject group, String groupId, boolean isMainArea) {
        String requiredFields = getRequiredFields(groupId);
        // An empty or single-space list adds nothing.
        if (HRStringUtils.isNotEmpty(requiredFields) && !" ".equals(requiredFields)) {
            InfoGroupFieldHelper.handlePageMeta(Long.valueOf(groupId));
            QFilter filter = new QFilter("group", "=", Long.valueOf(groupId))
                    .and("number", "in", requiredFields.split(","));
            DynamicObject[] fields = INFOGROUPFIELD_HELPER.query(SELECT_DEFAULT_PROPERTIS, new QFilter[]{filter});
            if (fields == null || fields.length <= 0) {
                return;
            }
            List<SubEntryProp> subEntryPropList = InfoGroupHelper.getSubEntryProp(group.getDynamicObjectType().getProperties());
            if (CollectionUtils.isEmpty(subEntryPropList)) {
                return;
            }
            ConfigAreaEnum configAreaEnum = InfoGroupHelper.getConfigArea(isMainArea);
            String prex = configAreaEnum.getCode();
            for (SubEntryProp subEntryProp : subEntryPropList) {
                DynamicObjectCollection subFields = (DynamicObjectCollection) subEntryProp.getValue(group);
                if (InfoGroupHelper.existDefaultRow(subFields)) {
                    subFields.remove(0);
                }
                // The category is derived from the sub-entry type name, defaulting to text, and
                // picks the fieldname, isedit and isrequired column keys.
                InfoGroupFieldCategroyEnum categroyEnum = InfoGroupFieldCategroyEnum.getByFuzzyCode(subFields.getDynamicObjectType().getName());
                String categroy = (categroyEnum != null ? categroyEnum.getCode() : InfoGroupFieldCategroyEnum.TEXT.getCode()),
                        categroyValue = (categroyEnum != null ? categroyEnum.getValue() : InfoGroupFieldCategroyEnum.TEXT.getValue()),
                        refKey = prex + "fieldname" + categroy,
                        isEditKey = prex + "isedit" + categroy,
                        isRequiredKey = prex + "isrequired" + categroy;
                if (CollectionUtils.isEmpty(subFields)) {
                    for (DynamicObject field : fields) {
                        if (categroyValue.equals(field.getString("category"))) {
                            DynamicObject newDy = subFields.addNew();
                            newDy.set(refKey, field);
                            newDy.set(isEditKey, field.getBoolean("isedit"));
                            newDy.set(isRequiredKey, field.getBoolean("isrequired"));
                        }
                    }
                } else {
                    List<DynamicObject> list = new ArrayList<>(subFields.size());
                    for (DynamicObject field : fields) {
                        if (categroyValue.equals(field.getString("category"))) {
                            DynamicObject newDy = (DynamicObject) subFields.getDynamicObjectType().createInstance();
                            newDy.set(refKey, field);
                            newDy.set(isEditKey, field.getBoolean("isedit"));
                            newDy.set(isRequiredKey, field.getBoolean("isrequired"));
                            list.add(newDy);
                        }
                    }
                    if (!CollectionUtils.isEmpty(list)) {
                        subFields.addAll(0, list);
                    }
                }
            }
        }
    }

    /**
     * Appends one group row per map, starting at the current row count. Each row gets id, name and
     * relation (initially its own id), plus mainconfigarea for the main area. Non-root rows also
     * get default flags and their required fields.
     */
    private void addGroupEntity(boolean isMainArea, List<Map<String, Object>> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        Set<String> groupSet = new HashSet<>();
        String entityKey = InfoGroupHelper.getCurrentEntityKey(isMainArea);
        int entitySize = getModel().getEntryEntity(entityKey).size();
        getModel().batchCreateNewEntryRow(entityKey, list.size());
        IDataModel entityMode = this.getControl(entityKey).getModel();
        String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
        String groupIdKey = prex + "groupid";
        String groupNameKey = prex + "groupname";
        String relationKey = prex + "relation";
        for (Map<String, Object> map : list) {
            entityMode.setValue(groupIdKey, map.get("id"), entitySize);
            entityMode.setValue(groupNameKey, map.get("name"), entitySize);
            entityMode.setValue(relationKey, map.get("id"), entitySize);
            if (isMainArea) {
                entityMode.setValue("mainconfigarea", map.get("viewlocation"), entitySize);
            }
            // The root map has no page number and needs no fields, so it is excluded from the
            // follow-up.
            if (!"root".equals(map.get("id"))) {
                groupSet.add((String) map.get("id"));
                if (map.get("number") != null) {
                    defaultAllOp(prex, entitySize, map.get("number").toString());
                }
            }
            entitySize++;
        }
        entityMode.updateCache();
        if (groupSet.size() > 0) {
            DynamicObjectCollection dynamicObjects = this.getEntityData(isMainArea);
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Only the groups just added are matched by id and given their required fields.
                if (groupSet.contains(dynamicObject.getString(groupIdKey))) {
                    addInfoGroupFieldEntity(dynamicObject, dynamicObject.getString(groupIdKey), isMainArea);
                }
            }
            getModel().updateEntryCache(dynamicObjects);
            this.getView().updateView(dynamicObjects.getDynamicObjectType().getName());
        }
    }

    /**
     * Attached-table pages default to editable, and their multi-row form also allows adding rows.
     * Other pages default to not editable, and only the multi-row hrpi_personrolerel allows
     * adding.
     */
    public void defaultAllOp(String prex, int entitySize, String pageNumber) {
        PersonModelClassificationEnum classification = PersonModelUtil.getClassification(pageNumber);
        String isEdit = prex + "allisedit";
        String isAllowAdd = prex + "isallowadd";
        boolean single = InfoGroupHelper.isSingleRowTpl(pageNumber);
        if (PersonModelClassificationEnum.PERATTACHED == classification) {
            //附表默认可编辑
            getModel().setValue(isEdit, true, entitySize);
            if (!single) {
                //多行表可新增
                getModel().setValue(isAllowAdd, true, entitySize);
            }
        } else {
            //人员角色关系多行表默认可以新增
            if (!single && "hrpi_personrolerel".equals(pageNumber)) {
                getModel().setValue(isAllowAdd, true, entitySize);
            }
            getModel().setValue(isEdit, false, entitySize);
        }
    }

    /**
     * Collects the picked fields. In a multi-row group they must all come from one source group:
     * the first pick fixes it, and any mismatch rejects the whole pick.
     */
    private void selectField(boolean isMainArea, DynamicObjectCollection selectList) {
        final boolean isSingleRow = InfoGroupHelper.isSingleRowTpl(getCurrentGroupPageNumber(isMainArea));
        List<DynamicObject> fields = new ArrayList<>();
        Long groupId = 0L;
        for (DynamicObject selectRow : selectList) {
            DynamicObject selectData = selectRow.getDynamicObject("fbasedataid");
            if (!isSingleRow) {
                Long gId = selectData.getDynamicObject("group").getLong("id");
                if (groupId.equals(0L)) {
                    groupId = gId;
                } else if (!groupId.equals(gId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("多行表信息组不允许选择多个附表的字段。", "MultiViewConfigPlugin_32", "hr-hspm-formplugin", new Object[0]));
                    return;
                }
            }
            fields.add(selectData);
        }
        addFieldToEntity(isMainArea, fields);
    }

    /**
     * Appends the fields to the active tab of the focused group with their required and editable
     * defaults. New source groups are added to the relation of the top-level group, and the tree
     * is refreshed without re-clicking so the grids stay as they are.
     */
    private void addFieldToEntity(boolean isMainArea, List<DynamicObject> fields) {
        if (fields.size() == 0) {
            return;
        }
        String subEntityKey = getSubEntityKey(isMainArea);
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(subEntityKey);
        int entitySize = dynamicObjects.size();
        getModel().batchCreateNewEntryRow(subEntityKey, fields.size());
        IDataModel entityMode = this.getModel();
        String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
        //根据当前tab确定字段分类
        String category = getCurrentCategroy(isMainArea).getCode();
        String refKey = prex + "fieldname" + category;
        String isRequiredKey = prex + "isrequired" + category;
        String isEditKey = prex + "isedit" + category;
        // Relation is rewritten only when a field's source group was not yet in the set.
        Set<Long> relationGroupIds = getRelationGroupId(isMainArea);
        boolean updateRelation = false;
        for (DynamicObject selectData : fields) {
            Long groupId = selectData.getDynamicObject("group").getLong("id");
            if (relationGroupIds.add(groupId)) {
                updateRelation = true;
            }
            entityMode.setValue(refKey, selectData, entitySize);
            entityMode.setValue(isRequiredKey, selectData.getBoolean("isrequired"), entitySize);
            entityMode.setValue(isEditKey, selectData.getBoolean("isedit"), entitySize);
            String fieldName = selectData.getString("number");
            // Main-area text fields isnofixedterm and expirationdate take over the partner field's
            // audit setting.
            if (InfoGroupFieldCategroyEnum.TEXT.getCode().equals(category) && ConfigAreaEnum.MAIN.getCode().equals(prex) && ("isnofixedterm".equals(fieldName) || "expirationdate".equals(fieldName))) {
                handlePercreInfoAuditLinkage(dynamicObjects, refKey, selectData, entitySize);
            }
            entitySize++;
        }
        if (updateRelation) {
            updateRelationGroup(isMainArea, relationGroupIds);
        }
        refreshAndFocusOldNode(isMainArea);
        updateFieldTotalNum(subEntityKey);
        setTableTextWithFiedlCount(getCurrentTab(isMainArea).getCurrentTab());
    }

    /**
     * Applies only to fields from the hrpi_percre page. If the partner field already exists in the
     * tab with audit on, the new row's audit is turned on. Example: audited expirationdate
     * present, and added isnofixedterm gets audit true.
     */
    private void handlePercreInfoAuditLinkage(DynamicObjectCollection dynamicObjects, String refKey, DynamicObject selectData, int entitySize) {
        String pageNumber = InfoGroupFieldHelper.getPageInfoNumber(Long.valueOf(selectData.getDynamicObject("group").getLong("id")));
        if (!"hrpi_percre".equals(pageNumber)) {
            return;
        }
        String fieldName = selectData.getString("number");
        String linkKey;
        if ("isnofixedterm".equals(fieldName)) {
            linkKey = "expirationdate";
        } else {
            linkKey = "isnofixedterm";
        }
        Optional<DynamicObject> optional = dynamicObjects.stream().filter(val -> {
            DynamicObject dy = val.getDynamicObject(refKey);
            return dy != null && linkKey.equals(dy.getString("number"));
        }).findAny();
        if (optional.isPresent() && optional.get().getBoolean("mainisaudittext")) {
            this.getModel().setValue("mainisaudittext", Boolean.TRUE, entitySize);
        }
    }

    /**
     * 更新左树选中组的关联分组
     */
    private void updateRelationGroup(boolean isMainArea, Set<Long> relationGroupIds) {
        String currentMainGroupId = getCurrentMainGroupId(isMainArea);
        if (currentMainGroupId == null || currentMainGroupId.trim().length() == 0) {
            return;
        }
        DynamicObjectCollection dynamicObjects = getEntityData(isMainArea);
        String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
        String groupIdKey = prex + "groupid";
        String relationKey = prex + "relation";
        String currentEntityKey = InfoGroupHelper.getCurrentEntityKey(isMainArea);
        IDataModel entityMode = this.getControl(currentEntityKey).getModel();
        int size = dynamicObjects.size();
        for (int i = 0; i < size; i++) {
            DynamicObject dy = dynamicObjects.get(i);
            if (currentMainGroupId.equals(dy.getString(groupIdKey))) {
                String relationStr = StringUtils.join(relationGroupIds.toArray(), ",");
                entityMode.setValue(relationKey, relationStr, i);
                break;
            }
        }
        entityMode.updateCache();
    }

    /**
     * Returns the focused top-level group's id plus the source groups of its own fields, or of its
     * children's fields when it has children. Example: group 100 with children drawing from 200
     * and 300 gives {100, 200, 300}.
     */
    private Set<Long> getRelationGroupId(boolean isMainArea) {
        Set<Long> relationGroupIds = new HashSet<>();
        String currentMainGroupId = getCurrentMainGroupId(isMainArea);
        if (currentMainGroupId == null || currentMainGroupId.trim().length() == 0) {
            return relationGroupIds;
        }
        String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
        String groupIdKey = prex + "groupid";
        DynamicObjectCollection dynamicObjects = getEntityData(isMainArea);
        Set<String> groupIds = new HashSet<>();
        List<String> childIds = InfoGroupHelper.getSubGroupIds(dynamicObjects, currentMainGroupId);
        if (CollectionUtils.isEmpty(childIds)) {
            groupIds.add(currentMainGroupId);
        } else {
            groupIds.addAll(childIds);
        }
        DataEntityPropertyCollection properties = dynamicObjects.getDynamicObjectType().getProperties();
        List<SubEntryProp> subEntryPropList = InfoGroupHelper.getSubEntryProp(properties);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (groupIds.contains(dynamicObject.getString(groupIdKey))) {
                for (SubEntryProp subEntryProp : subEntryPropList) {
                    DynamicObjectCollection fields = (DynamicObjectCollection) subEntryProp.getValue(dynamicObject);
                    if (!CollectionUtils.isEmpty(fields)) {
                        relationGroupIds.addAll(InfoGroupFieldHelper.getGroupId(fields));
                    }
                }
            }
        }
        if (!relationGroupIds.contains(Long.valueOf(currentMainGroupId))) {
            relationGroupIds.add(Long.valueOf(currentMainGroupId));
        }
        return relationGroupIds;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        switch (key) {
            case "selectheadfield":
                HeadFieldHelper.addHeadFields(this.getView(), (DynamicObjectCollection) args.getChangeSet()[0].getNewValue());
                lockHeadFieldIfEmployee();
                break;
            case "erfiletype":
                // A cleared file type (no DynamicObject) leaves the groups untouched.
                if (args.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
                    setDefaultGroup(((DynamicObject) args.getChangeSet()[0].getNewValue()).getLong("id"));
                }
                break;
            case "selectinfogrop":
                selectGroup(true, (DynamicObjectCollection) args.getChangeSet()[0].getNewValue());
                break;
            case "sideselectinfogrop":
                selectGroup(false, (DynamicObjectCollection) args.getChangeSet()[0].getNewValue());
                break;
            case "selectinfogropfield":
                selectField(true, (DynamicObjectCollection) args.getChangeSet()[0].getNewValue());
                break;
            case "sideselectinfogropfield":
                selectField(false, (DynamicObjectCollection) args.getChangeSet()[0].getNewValue());
                break;
            case "mainiseditall":
                execAllOp(true, "allisedit", "isedit", args.getChangeSet()[0].getNewValue());
                break;
            case "mainisrequiredall":
                execAllOp(true, "allisrequired", "isrequired", args.getChangeSet()[0].getNewValue());
                break;
            case "mainisauditall":
                execAllOp(true, "allisaudit", "isaudit", args.getChangeSet()[0].getNewValue());
                break;
            case "sideiseditall":
                execAllOp(false, "allisedit", "isedit", args.getChangeSet()[0].getNewValue());
                break;
            case "sideisrequiredall":
                execAllOp(false, "allisrequired", "isrequired", args.getChangeSet()[0].getNewValue());
                break;
            case "sideisauditall":
                execAllOp(false, "allisaudit", "isaudit", args.getChangeSet()[0].getNewValue());
                break;
            case "mainisallowaddop":
                execIsAllowAdd(true, (Boolean) args.getChangeSet()[0].getNewValue());
                break;
            case "sideisallowaddop":
                execIsAllowAdd(false, (Boolean) args.getChangeSet()[0].getNewValue());
                break;
            case "createorg":
                HeadFieldHelper.setDefaultHeadField(this.getView());
                break;
            case "mainshownumattach":
            case "sideshownumattach":
                limitAttachtCount(args);
                break;
            case "mainisaudittext":
                try {
                    auditLinkage(args);
                } finally {
                    SHOW_TIP_THREADLOCAL.remove();
                }
                break;
            case "mainisedittext":
                try {
                    if ((boolean) args.getChangeSet()[0].getNewValue()) {
                        //开启可编辑时，检查联动字段是否需同时开启审核
                        auditLinkageWhenChangeEidtable(args);
                    }
                } finally {
                    NOT_LINKE_THREADLOCAL.remove();
                }
                break;
            default:
                break;
        }
        // Runs after the handlers above, for every property name.
        synOpToSubGroup(args);
    }

    /**
     * Employee models only: when a linked credential field becomes editable while its partner is
     * audited, audit is turned on for the field's own row and a tip is shown. currentIdx is the
     * partner of the partner, that is, the changed row.
     */
    public void auditLinkageWhenChangeEidtable(PropertyChangedArgs args) {
        if (!InfoGroupHelper.isEmployee(this.getModel())) {
            return;
        }
        DynamicObject rowData = args.getChangeSet()[0].getDataEntity();
        if (!isPercreAuditLinkageFields(rowData)) {
            return;
        }
        DynamicObjectCollection dynamicObjects = getSubEntitiyData(true);
        String currentFieldName = rowData.getDynamicObject("mainfieldnametext").getString("number");
        final int idx = findAuditLinkageFieldIndex(dynamicObjects, currentFieldName);
        if (idx >= 0 && dynamicObjects.get(idx).getBoolean("mainisaudittext")) {
            int currentIdx = findAuditLinkageFieldIndex(dynamicObjects, dynamicObjects.get(idx).getDynamicObject("mainfieldnametext").getString("number"));
            this.getModel().setValue("mainisaudittext", Boolean.TRUE, currentIdx);
            showAuditLinkageTip(true);
        }
    }

    /**
     * Employee models only: mirrors the audit value of a linked credential field onto its partner
     * row. Turning audit on is not mirrored to a partner that is not editable. Example: audit on
     * for expirationdate with isnofixedterm editable turns isnofixedterm's audit on.
     */
    public void auditLinkage(PropertyChangedArgs args) {
        if (!InfoGroupHelper.isEmployee(this.getModel())) {
            return;
        }
        if (Boolean.TRUE.equals(NOT_LINKE_THREADLOCAL.get())) {
            return;
        }
        DynamicObject rowData = args.getChangeSet()[0].getDataEntity();
        if (!isPercreAuditLinkageFields(rowData)) {
            return;
        }
        final String currentFieldName = rowData.getDynamicObject("mainfieldnametext").getString("number");
        DynamicObjectCollection dynamicObjects = getSubEntitiyData(true);
        final int idx = findAuditLinkageFieldIndex(dynamicObjects, currentFieldName);
        if (idx >= 0) {
            boolean value = rowData.getBoolean("mainisaudittext");
            if (value && !Boolean.TRUE.equals(this.getModel().getValue("mainisedittext", idx))) {
                return;
            }
            // Equal values end the exchange, since setting the partner re-enters this method for
            // the partner row.
            if (value == (Boolean) this.getModel().getValue("mainisaudittext", idx)) {
                return;
            }
            this.getModel().setValue("mainisaudittext", value, idx);
            // The tip is shown once per change: the flag is set after the first tip and cleared
            // when the change has been handled.
            if (Boolean.TRUE.equals(SHOW_TIP_THREADLOCAL.get())) {
                return;
            }
            showAuditLinkageTip(value);
            SHOW_TIP_THREADLOCAL.set(Boolean.TRUE);
        }
    }

    private void showAuditLinkageTip(boolean newValue) {
        String tip = newValue ?
                ResManager.loadKDString("“证件有效期至”和“是否永久有效”为联动字段，已同时打开“审核”。", "MultiViewConfigPlugin_39", "hr-hspm-formplugin", new Object[0]) :
                ResManager.loadKDString("“证件有效期至”和“是否永久有效”为联动字段，已同时关闭“审核”。", "MultiViewConfigPlugin_40", "hr-hspm-formplugin", new Object[0]);
        this.getView().showTipNotification(tip);
    }

    /**
     * Returns the index of the partner row (expirationdate for isnofixedterm and the reverse), or
     * -1 when the partner is absent.
     */
    private int findAuditLinkageFieldIndex(DynamicObjectCollection dynamicObjects, String currentFieldName) {
        for (int index = 0; index < dynamicObjects.size(); index++) {
            DynamicObject dynamicObject = dynamicObjects.get(index);
            if (dynamicObject != null && dynamicObject.getDynamicObject("mainfieldnametext") != null) {
                String fName = dynamicObject.getDynamicObject("mainfieldnametext").getString("number");
                boolean is = "isnofixedterm".equals(currentFieldName) && "expirationdate".equals(fName)
                        || "expirationdate".equals(currentFieldName) && "isnofixedterm".equals(fName);
                if (is) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * True only for isnofixedterm or expirationdate whose group page is hrpi_percre; the row must
     * have a mainfieldnametext value.
     */
    private boolean isPercreAuditLinkageFields(DynamicObject rowData) {
        String fieldName = rowData.getDynamicObject("mainfieldnametext").getString("number");
        if ("isnofixedterm".equals(fieldName) || "expirationdate".equals(fieldName)) {
            DynamicObject group = rowData.getDynamicObject("mainfieldnametext").getDynamicObject("group");
            if (HRObjectUtils.isEmpty(group) || !"hrpi_percre".equals(InfoGroupFieldHelper.getPageInfoNumber(Long.valueOf(group.getLong("id"))))) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 父分组下字段属性变更时，同步到其子分组中
     *
     * @param args
     */
    private void synOpToSubGroup(PropertyChangedArgs args) {
        String name = args.getProperty().getParent().getName();
        if (name.endsWith("entity") && (getControl(name) instanceof SubEntryGrid)) {
            boolean isMainArea = InfoGroupHelper.isMainArea(name);
            String focusId = getFocusNodeId(isMainArea);
            if (focusId == null || focusId.startsWith("sub_")) {
                return;
            }
            synDataToChild(isMainArea, args);
        }
    }

    /**
     * 限制附件字段可上传的附件数
     */
    private void limitAttachtCount(PropertyChangedArgs args) {
        // A value of zero or less is reset to 1; a value above the field's positive maxcount is
        // capped. Example: maxcount 5 with 8 entered stores 5. Writes go to the data entity
        // directly.
        ChangeData changeData = args.getChangeSet()[0];
        final int newValue = (int) changeData.getNewValue();
        if (newValue <= 0) {
            changeData.getDataEntity().set(args.getProperty().getName(), 1);
            this.getView().showTipNotification(ResManager.loadKDString("附件数不合要求，已为您设置成默认数量。", "MultiViewConfigPlugin_35", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        DynamicObject refDy = changeData.getDataEntity().getDynamicObject(MultiViewConfigConstants.REF_FIELD.intValue());
        if (refDy != null) {
            int maxcount = refDy.getInt("maxcount");
            if (maxcount > 0 && newValue > maxcount) {
                changeData.getDataEntity().set(args.getProperty().getName(), maxcount);
                this.getView().showTipNotification(ResManager.loadKDString("不允许超过最大附件数，已为您将可上传的附件数量设置成最大值。", "MultiViewConfigPlugin_31", "hr-hspm-formplugin", new Object[0]));
                return;
            }
        }
    }

    /**
     * Stores the allow-add flag on the focused group's row.
     */
    private void execIsAllowAdd(boolean isMainArea, Boolean isAllowAdd) {
        String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
        int index = getGroupIndex(isMainArea, getFocusNodeId(isMainArea));
        getModel().setValue(prex + "isallowadd", isAllowAdd, index);
        getModel().updateCache();
    }

    /**
     * Sets one flag on every row of the active tab's sub-entry for the focused group, then stores
     * the group-level all-flag. Example: required-all off over rows [a defined required, b] clears
     * only b.
     */
    private void execAllOp(boolean isMainArea, String allKey, String key, Object value) {
        String prex = InfoGroupHelper.getConfigArea(isMainArea).getCode();
        String categroy = getCurrentCategroy(isMainArea).getCode();
        String fieldKey = prex + key + categroy;
        String subEntityKey = getSubEntityKey(isMainArea);
        int index = getGroupIndex(isMainArea, getFocusNodeId(isMainArea));
        DynamicObjectCollection groups = getEntityData(isMainArea);
        List<SubEntryProp> subEntryProps = InfoGroupHelper.getSubEntryProp(groups.getDynamicObjectType().getProperties());
        for (SubEntryProp subEntryProp : subEntryProps) {
            if (!subEntryProp.getName().equals(subEntityKey)) {
                continue;
            }
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) subEntryProp.getValue(groups.get(index));
            // The default row is deleted first so the indexes below match real fields.
            if (InfoGroupHelper.existDefaultRow(dynamicObjects)) {
                getModel().deleteEntryRow(dynamicObjects.getDynamicObjectType().getName(), 0);
            }
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                String refKey = prex + "fieldname" + categroy;
                for (int idx = 0; idx < dynamicObjects.size(); idx++) {
                    DynamicObject dynamicObject = dynamicObjects.get(idx);
                    //必填字段不取消必填，不可编辑字段不设为可编辑
                    if (("isrequired".equals(key) && !(Boolean) value && dynamicObject.getDynamicObject(refKey).getBoolean("isrequired"))
                            || ("isedit".equals(key) && (Boolean) value && !dynamicObject.getDynamicObject(refKey).getBoolean("isedit"))) {
                        continue;
                    }
                    getModel().setValue(fieldKey, value, idx);
                }
            }
            break;
        }

        getModel().setValue(prex + allKey, value, index);
        getModel().updateCache();
    }

    /**
     * 同步操作原则上只针对本分组下的字段，找出子组下的相同字段，修改。
     */
    private void synDataToChild(boolean isMainArea, PropertyChangedArgs propertyChangedArgs) {
        List<String> childIds = InfoGroupHelper.getSubGroupIds(getEntityData(isMainArea), getFocusNodeId(isMainArea));
        if (CollectionUtils.isEmpty(childIds)) {
            return;
        }
        EntryGrid entityGrid = this.getControl(InfoGroupHelper.getCurrentEntityKey(isMainArea));
        int[] oldRows = entityGrid.getSelectRows();
        Long refFieldId = InfoGroupFieldHelper.getRefId(propertyChangedArgs.getChangeSet()[0].getDataEntity());
        childLoop:
        for (String childId : childIds) {
            entityGrid.selectRows(getGroupIndex(isMainArea, childId));
            DynamicObjectCollection subDynamicObjects = getSubEntitiyData(isMainArea);
            if (CollectionUtils.isEmpty(subDynamicObjects)) {
                continue;
            }
            String proName = propertyChangedArgs.getProperty().getName();
            for (DynamicObject dynamicObject : subDynamicObjects) {
                if (refFieldId.equals(InfoGroupFieldHelper.getRefId(dynamicObject))) {
                    Object value = propertyChangedArgs.getChangeSet()[0].getNewValue();
                    // Multilingual values arrive as a LocaleDynamicObjectCollection and are
                    // converted into the target's OrmLocaleValue.
                    if (value instanceof LocaleDynamicObjectCollection) {
                        OrmLocaleValue localeValue = (OrmLocaleValue) dynamicObject.get(proName);
                        changeToOrmLocaleValue((LocaleDynamicObjectCollection) value, localeValue);
                        dynamicObject.set(proName, localeValue);
                    } else {
                        dynamicObject.set(proName, value);
                    }
                    getModel().updateEntryCache(getEntityData(isMainArea));
                    getModel().updateCache();
                    this.getView().updateView(InfoGroupHelper.getCurrentEntityKey(isMainArea));
                    break childLoop;
                }
            }
        }
        if (oldRows != null && oldRows.length > 0) {
            entityGrid.selectRows(oldRows, oldRows[0]);
        }
    }

    /**
     * Reads positions 1 and 2 of each row as the item key and text.
     */
    private void changeToOrmLocaleValue(LocaleDynamicObjectCollection localeDyCollection, OrmLocaleValue localeValue) {
        for (DynamicObject dy : localeDyCollection) {
            localeValue.setItem(dy.get(1).toString(), dy.get(2).toString());
        }
    }

    private void updateFieldNum(String entityKey) {
        updateFieldSelectNum(entityKey);
        updateFieldTotalNum(entityKey);
    }

    /**
     * Shows the number of selected rows in the area's prex+"selectnum" label.
     */
    private void updateFieldSelectNum(String entityKey) {
        ConfigAreaEnum configArea = InfoGroupHelper.getConfigArea(InfoGroupHelper.isMainArea(entityKey));
        EntryGrid subEntryGrid = getControl(entityKey);
        Label label = getControl(configArea.getCode() + "selectnum");
        label.setText(String.valueOf(subEntryGrid.getSelectRows().length));
    }

    /**
     * Removes the default row from the entry, then shows the remaining row count in
     * prex+"totalnum".
     */
    private void updateFieldTotalNum(String entityKey) {
        ConfigAreaEnum configArea = InfoGroupHelper.getConfigArea(InfoGroupHelper.isMainArea(entityKey));
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entityKey);
        Label label = getControl(configArea.getCode() + "totalnum");
        if (InfoGroupHelper.existDefaultRow(dynamicObjects)) {
            dynamicObjects.remove(0);
        }
        label.setText(String.valueOf(dynamicObjects != null ? dynamicObjects.size() : 0));
        this.getView().updateView(label.getKey());
    }

    /**
     * Entry key of the active tab in the given area.
     */
    private String getSubEntityKey(boolean isMainArea) {
        return getCurrentTab(isMainArea).getCurrentTab() + "entity";
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        initInfoGroup(true);
        boolean employee = InfoGroupHelper.isEmployee(this.getModel());
        if (!employee) {
            initInfoGroup(false);
        }
        BillView billView = (BillView) this.getView();

        //新增且无表头字段时设置默认表头字段
        if (OperationStatus.ADDNEW.equals(billView.getStatus()) && getModel().getEntryEntity("headentity").size() == 0) {
            HeadFieldHelper.setDefaultHeadField(this.getView());
        } else {
            //设置表头字段基础属性
            HeadFieldHelper.setBaseProperty(this.getView());
        }
        lockHeadFieldIfEmployee();
        //预置的数据和没有权限的数据将单据设置成只读
        setBillStatus(billView);
        getModel().setDataChanged(false);
    }

    /**
     * For employee models locks every head row except the first. Example: endIndex 4 locks rows 1
     * to 3.
     */
    private void lockHeadFieldIfEmployee() {
        if (InfoGroupHelper.isEmployee(this.getModel())) {
            //锁定除首行外的表头字段行
            EntryGrid entryGrid = getControl("headentity");
            int endIndex = entryGrid.getEntryData().getEndIndex();
            if (endIndex > 1) {
                entryGrid.setRowLock(true, IntStream.range(1, endIndex).toArray());
            }
        }
    }

    private void setBillStatus(BillView billView) {
        // Preset schemes are always read-only; other existing records are read-only without the
        // permission, while new records skip the check.
        if ((Boolean) getModel().getValue("issyspreset")
                || !OperationStatus.ADDNEW.equals(billView.getStatus()) && !PermUtil.hasPerm(this.getView().getEntityId(), "4715a0df000000ac")) {
            billView.setBillStatus(BillOperationStatus.VIEW);
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Rebuilds the tree and clicks root, which runs treeNodeClick and resets the grids, then
     * focuses root.
     */
    private void initInfoGroup(boolean isMainArea) {
        TreeView treeView = refreshTreeNode(isMainArea);
        treeView.addTreeNodeClickListener(this);
        treeView.treeNodeClick("", "root");
        treeView.focusNode(new TreeNode("", "root", ""));
    }

    /**
     * Rebuilds the tree and refocuses the previous node without clicking, so the grids are not
     * re-merged.
     */
    private void refreshAndFocusOldNode(boolean isMainArea) {
        String currentNodeId = getFocusNodeId(isMainArea);
        TreeView treeView = refreshTreeNode(isMainArea);
        treeView.focusNode(new TreeNode("", currentNodeId, ""));
    }

    /**
     * Rebuilds the tree, then focuses and clicks the previous node so the grids are re-synced with
     * the data.
     */
    private void refreshAndClickOldNode(boolean isMainArea) {
        String currentNodeId = getFocusNodeId(isMainArea);
        TreeView treeView = refreshTreeNode(isMainArea);
        treeView.addTreeNodeClickListener(this);
        treeView.focusNode(new TreeNode("", currentNodeId, ""));
        treeView.treeNodeClick("", currentNodeId);
    }

    /**
     * Ensures each area has one root row, tracked by "root" plus the area code in the page cache;
     * adding it does not mark the record changed.
     */
    private TreeNode getRootTree(boolean isMainArea) {
        String text = ResManager.loadKDString("全部信息组", "MultiViewConfigPlugin_0", "hr-hspm-formplugin", new Object[0]);
        ConfigAreaEnum configArea = InfoGroupHelper.getConfigArea(isMainArea);
        String key = "root" + configArea.getCode();
        if (getPageCache().get(key) == null) {
            boolean changed = getModel().getDataChanged();
            Map<String, Object> map = new HashMap<>(2);
            map.put("id", "root");
            map.put("name", text);
            this.addGroupEntity(isMainArea, Collections.singletonList(map));
            getPageCache().put(key, "1");
            if (!changed) {
                getModel().setDataChanged(false);
            }
        }
        return new TreeNode("", "root", text, true);
    }

    /**
     * Builds nodes in row order. Rows with a blank or "0" parent are top-level and registered as
     * parents; sub groups attach to a registered parent or to root, so parents must precede their
     * children. Top-level counts are added up for the root caption.
     */
    private TreeView refreshTreeNode(boolean isMainArea) {
        String tree = isMainArea ? MAINAREA_TREE : SIDEAREA_TREE;
        TreeView treeView = getControl(tree);
        TreeNode root = getRootTree(isMainArea);
        DynamicObjectCollection dynamicObjects = getEntityData(isMainArea);
        Map<String, Integer> groupCount = getGroupCount(isMainArea, dynamicObjects);
        Integer rootSize = 0;
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            ConfigAreaEnum configArea = InfoGroupHelper.getConfigArea(isMainArea);
            String groupIdkey = configArea.getCode() + "groupid";
            String parentGroupIdKey = configArea.getCode() + "parentgroupid";
            Map<String, TreeNode> parentMap = new HashMap<>(16);
            for (DynamicObject dy : dynamicObjects) {
                if ("root".equals(dy.getString(groupIdkey))) {
                    continue;
                }
                TreeNode parentNode = parentMap.get(dy.getString(parentGroupIdKey));
                TreeNode node = createTreeNode(configArea, (parentNode != null ? parentNode : root), dy);
                if (Boolean.TRUE.equals(node.getData())) {
                    parentMap.put(node.getId(), node);
                }
                Integer groupSize = groupCount.getOrDefault(node.getId(), 0);
                node.setText(formatGroupTextAndSize(node.getText(), groupSize));
                if (!node.getId().startsWith("sub_")) {
                    rootSize += groupSize;
                }
            }
        }
        //更新根节点下的字段总数
        root.setText(formatGroupTextAndSize(root.getText(), rootSize));
        treeView.deleteAllNodes();
        root.setIsOpened(true);
        treeView.addNode(root);
        return treeView;
    }

    /**
     * Appends the count in parentheses and a trailing space, e.g. "Name(5) ".
     */
    private String formatGroupTextAndSize(String text, Integer size) {
        return text + "(" + size + ")" + " ";
    }

    /**
     * 计算每个分组下的字段数
     */
    private Map<String, Integer> getGroupCount(boolean isMainArea, DynamicObjectCollection dynamicObjects) {
        // Rows are visited in reverse, so children are counted before their parent. The parent's
        // total is then the sum of its children's counts, and its merged copy is not counted
        // again.
        Map<String, Integer> countMap = new HashMap<>(16);
        for (int index = dynamicObjects.size() - 1; index >= 0; index--) {
            calculateGroupCount(isMainArea, dynamicObjects.get(index), countMap);
        }
        return countMap;
    }

    /**
     * Counts a row's fields over its sub-entries, after removing default rows. A sub group adds
     * its count to its parent's. A top-level group that already has a total from children is
     * skipped. Example: [A, sub_1 with 2, sub_2 with 3] gives A = 5.
     */
    private void calculateGroupCount(boolean isMainArea, DynamicObject dynamicObject, Map<String, Integer> countMap) {
        ConfigAreaEnum configArea = InfoGroupHelper.getConfigArea(isMainArea);
        String groupIdkey = configArea.getCode() + "groupid";
        String parentGroupIdkey = configArea.getCode() + "parentgroupid";
        String groupId = dynamicObject.getString(groupIdkey);
        if ("root".equals(groupId)) {
            return;
        }
        if (!groupId.startsWith("sub_") && countMap.get(groupId) != null) {
            return;
        }
        int size = 0;
        List<SubEntryProp> subEntryProps = InfoGroupHelper.getSubEntryProp(dynamicObject.getDynamicObjectType().getProperties());
        for (SubEntryProp subEntryProp : subEntryProps) {
            DynamicObjectCollection fields = (DynamicObjectCollection) subEntryProp.getValue(dynamicObject);
            InfoGroupHelper.removeDefaultRowIFAbsent(fields);
            if (!CollectionUtils.isEmpty(fields)) {
                size += fields.size();
            }
        }
        countMap.put(groupId, size);
        if (groupId.startsWith("sub_")) {
            String parentGroupId = dynamicObject.getString(parentGroupIdkey);
            Integer parentGroupSize = countMap.get(parentGroupId);
            if (parentGroupSize == null) {
                countMap.put(parentGroupId, size);
            } else {
                countMap.put(parentGroupId, parentGroupSize + size);
            }
        }
    }

    /**
     * Group entry of the given area.
     */
    private DynamicObjectCollection getEntityData(boolean isMainArea) {
        String entityKey = InfoGroupHelper.getCurrentEntityKey(isMainArea);
        return getModel().getEntryEntity(entityKey);
    }

    /**
     * 新增treeNode
     */
    private TreeNode createTreeNode(ConfigAreaEnum configArea, TreeNode parentNode, DynamicObject dy) {
        String prex = configArea.getCode();
        String parentId = dy.getString(prex + "parentgroupid");
        String nodeId = dy.getString(prex + "groupid");
        String groupName = PropertyHelper.setLanguageField(dy, prex + "groupname");
        TreeNode curNode = new TreeNode();
        curNode.setId(nodeId);
        curNode.setText(groupName);
        curNode.setParentid(parentId);
        curNode.setData(StringUtils.isBlank(parentId) || "0".equals(parentId));
        parentNode.addChild(curNode);
        if (!parentNode.getIsOpened()) {
            parentNode.setIsOpened(true);
        }
        return curNode;
    }

    @Override
    public void beforeBindData(EventObject object) {
        super.beforeBindData(object);
        InfoGroupSynAndValidatorHelper.synFromDbEntity(this.getView());
    }

}
