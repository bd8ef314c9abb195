/*
 * Shows the current user's report plans of the view's type as a clickable column on the left, and
 * opens the selected plan's form, or an empty one for a new plan, inside the detail container on
 * the right. beforeBindData builds the rows and caches the plans by id string plus the first id,
 * and afterBindData then picks the starting selection from those caches and the open parameters.
 * Row and label keys are prefix plus id, so onGetControl supplies controls for them and
 * handleSelectPlan recovers the id from a clicked key. The page cache holds the selected id, the
 * child page id and a pending click key. Switching plans and closing are both held behind a
 * confirm while the child form has unsaved changes to a plan that is not preset.
 */
package kd.hr.hspm.formplugin.web.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hspm.business.domian.repository.ReportPlanRepository;
import kd.hr.hspm.formplugin.web.report.helper.ReportDisplayHelper;
import kd.sdk.hr.hspm.common.enums.ReportTypeEnum;

public class ReportPlanConfigPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(ReportPlanConfigPlugin.class);
    /*------------基础名字定义------------------*/
    /**
     * 详情的控件
     */
    private static final String FLEX_DETAIL = "flex_detail";
    /**
     * 新增提示的控件
     */
    private static final String FLEX_NEW = "flex_new";
    /**
     * 用户创建的方案
     */
    private static final String KEY_USERPLAN_FLEX = "flex_userplan";
    /**
     * 创建的方案中的项
     */
    private static final String KEY_PLAN_FLEX = "flex_plan";
    /**
     * 创建的方案中的项的名字
     */
    private static final String KEY_PLAN_LABEL = "lbl_plan";
    /**
     * 新增方案的flex
     */
    private static final String KEY_ADDPLAN_FLEX = "flex_add";
    /**
     * 新增方案的label
     */
    private static final String KEY_ADD_LABEL = "lbl_add";
    /**
     * 预置标签
     */
    private static final String KEY_TAG = "tag";
    /*------------------缓存定义------------------*/
    /**
     * 当前选中值的key
     */
    private static final String CACHE_SELECTID = "cache_selectid";
    /**
     * 方案信息的key
     */
    private static final String CACHE_PLANINFO = "cache_planinfo";
    /**
     * 第一个方案id的key
     */
    private static final String CACHE_FIRST = "cache_first";
    /**
     * 是否初始化，此开关使打开参数只在第一次影响默认选中逻辑
     */
    private static final String CACHE_ISINITIALIZED = "cache_isinitialized";
    /*------------------样式定义------------------*/
    private static final String COLOR_LABEL_BLACK = "#212121";
    /**
     * 详情event
     */
    private static final String KEY_DETAIL_EVENT = "detail_event";

    /**
     * Joins a width and a colour into a border spec, e.g. "1px" + this + "#d9d9d9" gives
     * "1px_solid_#d9d9d9".
     */
    private static final String BODER_SOLID = "_solid_";
    /**
     * Operation key given to both add controls; afterDoOperation reacts to it through
     * handleAddPlan.
     */
    private static final String OP_ADD = "donothing_add";

    private static final String OP_TYPE = "op_type";
    // 确认标识：确认关闭页面
    private static final String CLOSE_CALLBACK = "close_callback";
    // 确认标识：确认重新选中方案
    private static final String SELECT_CALLBACK = "select_callback";
    /**
     * Page cache key for the page id of the form shown in the detail container; isChildViewChanged
     * looks the child view up by it.
     */
    private static final String CHILD_PAGE_ID = "childpageid";
    /**
     * Page cache key for a plan control clicked while changes were unsaved, so the confirm
     * callback can replay the selection.
     */
    private static final String CLICK_KEY = "clickKey";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The add flex and its label share one operation key, so a click on either one triggers
        // the same add operation.
        this.addClickListeners(KEY_ADDPLAN_FLEX, KEY_ADD_LABEL);
        Container addContainer = (Container) this.getControl(KEY_ADDPLAN_FLEX);
        addContainer.setOperationKey(OP_ADD);
        Label label = (Label) this.getControl(KEY_ADD_LABEL);
        label.setOperationKey(OP_ADD);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        IFormView view = this.getView();
        Container container = (Container) view.getControl(KEY_USERPLAN_FLEX);
        FlexPanelAp flexAp = buildUserPlans();
        // The runtime items are added to the live container and indexed so that getControl can
        // resolve the new per-plan keys, and the metadata is then pushed to the client.
        container.getItems().addAll(((Container) flexAp.buildRuntimeControl()).getItems());
        view.createControlIndex(container.getItems());
        view.updateControlMetadata(KEY_USERPLAN_FLEX, flexAp.createControl());
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        HRPageCache pageCache = new HRPageCache(getView());
        // Each cached plan comes back as a map of field name to value, which is why later code
        // reads "name" and "issyspreset" by key.
        Map<String, LinkedHashMap<String, Object>> planInfo = pageCache.get(CACHE_PLANINFO, Map.class);
        initSelectedPlan(pageCache, planInfo);
    }

    /**
     * 根据key动态添加关键控件
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        // Keys such as "lbl_plan42" or "flex_plan42" exist only in runtime metadata, so a control
        // is made here and bound to this view with this plugin as its click listener. Neither
        // prefix contains the other, so at most one branch applies.
        if (key.contains(KEY_PLAN_LABEL)) {
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            args.setControl(label);
        }
        if (key.contains(KEY_PLAN_FLEX)) {
            Container container = new Container();
            container.setKey(key);
            container.setView(this.getView());
            container.addClickListener(this);
            args.setControl(container);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        try {
            // With unsaved child changes the click is cancelled and its key remembered; a Yes in
            // the SELECT_CALLBACK branch of confirmCallBack replays it.
            if ((key.contains(KEY_PLAN_LABEL) || key.contains(KEY_PLAN_FLEX)) && isChildViewChanged()) {
                evt.setCancel(true);
                getPageCache().put(CLICK_KEY, key);
                this.getView().showConfirm(ResManager.loadKDString("方案暂未保存，请确定是否要切换至其他方案?", "ReportPlanConfigPlugin_3", "hr-hspm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(SELECT_CALLBACK, this));
            }
        } catch (Exception e) {
            // Any exception from the check or the confirm is logged, and the user gets a tip to
            // wait for the page to finish loading.
            LOGGER.error(e.getMessage());
            getView().showTipNotification(ResManager.loadKDString("页面点击频率过快，请等待页面加载完成再进行操作。", "ReportPlanConfigPlugin_4", "hr-hspm-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        HRPageCache pageCache = new HRPageCache(getView());
        // Also receives clicks on the add flex and label; handleSelectPlan ignores them because
        // "flex_add" and "lbl_add" contain neither plan prefix.
        handleSelectPlan(key, pageCache);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        handleAddPlan(key);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // Closing is cancelled while the child has unsaved changes to a non-preset plan; the
        // CLOSE_CALLBACK confirm closes on Yes.
        if (isChildViewChanged()) {
            evt.setCancel(true);
            // 显示是否放弃已编辑内容的弹窗
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "ReportPlanConfigPlugin_0", "hr-hspm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CLOSE_CALLBACK, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The child page id is removed before close() so that isChildViewChanged returns false and
        // beforeClosed does not raise the same prompt again.
        if (StringUtils.equals(CLOSE_CALLBACK, messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // 若选择“是”，则直接退出
            getPageCache().remove(CHILD_PAGE_ID);
            this.getView().close();

        } else if (StringUtils.equals(SELECT_CALLBACK, messageBoxClosedEvent.getCallBackId())) {
            // 有暂存数据且确定点击其他方案时
            String key = getPageCache().get(CLICK_KEY);
            // The pending key is cleared whatever the answer. On Yes the selection runs directly,
            // skipping the unsaved-change check in beforeClick.
            getPageCache().remove(CLICK_KEY);
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                handleSelectPlan(key, new HRPageCache(this.getView()));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // When the child form opened in the detail container closes, this page closes with it.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), KEY_DETAIL_EVENT)) {
            this.getView().close();
        }
    }

    /*-----------------------私有方法- ------------------------------------*/

    /**
     * 工具-创建当前用户创建的方案
     */
    private FlexPanelAp buildUserPlans() {
        // Builds a column panel with one unselected row per plan, in the order the repository
        // returns them. It caches the plans as a map from id string to plan, which stays empty
        // when there are none, so afterBindData then switches to add mode.
        IFormView view = this.getView();
        HRPageCache pageCache = new HRPageCache(view);
        DynamicObject[] userPlans = ReportPlanRepository.getUserPlan(ReportDisplayHelper.getType(getView()));
        int length = userPlans.length;
        FlexPanelAp totalAp = new FlexPanelAp();
        totalAp.setKey(KEY_USERPLAN_FLEX);
        totalAp.setWrap(false);
        totalAp.setGrow(0);
        totalAp.setDirection("column");
        totalAp.setAlignItems("stretch");
        totalAp.setJustifyContent("flex-start");
        if (length > 0) {
            // The first plan's id is the last fallback in getCurrentId when no default plan is
            // found.
            pageCache.put(CACHE_FIRST, String.valueOf(userPlans[0].getLong("id")));
        }
        Map<String, DynamicObject> planInfo = new HashMap<>(length);
        for (DynamicObject userPlan : userPlans) {
            Long id = userPlan.getLong("id");
            String name = userPlan.getString("name");
            Boolean isSystem = userPlan.getBoolean("issyspreset");
            FlexPanelAp planAp = createPlanAp(id, name, isSystem, Boolean.FALSE);
            planInfo.put(String.valueOf(id), userPlan);
            totalAp.getItems().add(planAp);
        }
        pageCache.put(CACHE_PLANINFO, planInfo);
        return totalAp;
    }

    /**
     * Row keyed "flex_plan" + id. When selected it gets a 2px theme-coloured left border with 18px
     * padding; when not, zero-width borders with 20px padding. Since 2 + 18 = 20, the text stays
     * aligned in both states. Preset plans also get a tag keyed "tag" + id.
     */
    private FlexPanelAp createPlanAp(Long id, String name, Boolean isSystem, Boolean isSelected) {
        FlexPanelAp planAp = new FlexPanelAp();
        planAp.setClickable(true);
        planAp.setKey(KEY_PLAN_FLEX + id);
        planAp.setHeight(new LocaleString("40px"));
        planAp.setWrap(false);
        planAp.setGrow(0);
        planAp.setDirection("row");
        planAp.setJustifyContent("space-between");
        planAp.setAlignItems("center");
        String leftPadding;
        String fontColor;
        Style contentStyle = new Style();
        Border border = new Border();
        if (isSelected) {
            leftPadding = "18px";
            border.setLeft("2px" + BODER_SOLID + "themeColor");
            border.setTop("1px" + BODER_SOLID + "#d9d9d9");
            border.setBottom("1px" + BODER_SOLID + "#d9d9d9");
            planAp.setBackColor("#ffffff");
            fontColor = "#5582f3";
        } else {
            border.setLeft("0px" + BODER_SOLID + "themeColor");
            border.setTop("0px" + BODER_SOLID + "#d9d9d9");
            border.setBottom("0px" + BODER_SOLID + "#d9d9d9");
            planAp.setBackColor("#fafafa");
            leftPadding = "20px";
            fontColor = COLOR_LABEL_BLACK;
        }
        contentStyle.setBorder(border);
        Padding padding = new Padding();
        padding.setLeft(leftPadding);
        padding.setRight("20px");
        contentStyle.setPadding(padding);
        planAp.setStyle(contentStyle);

        // The label key is "lbl_plan" + id, so clicking the text resolves to the same plan as
        // clicking the row.
        LabelAp label = createLabelAp(KEY_PLAN_LABEL + id, name, fontColor);
        planAp.getItems().add(label);
        String tagColor = "#666666";
        if (isSystem) {
            LabelAp tag = createTypeLabelAp(KEY_TAG + id, ResManager.loadKDString("预置", "ReportPlanConfigPlugin_1", "hr-hspm-formplugin", new Object[0]), tagColor, tagColor);
            planAp.getItems().add(tag);
        }
        return planAp;
    }

    /**
     * Builds a clickable 12px label. The colour is set only when it is not empty, otherwise the
     * default foreground stays.
     */
    private static LabelAp createLabelAp(String key, String name, String color) {
        LabelAp lblName = new LabelAp();
        lblName.setKey(key);
        lblName.setClickable(true);
        lblName.setName(new LocaleString(name));
        if (HRStringUtils.isNotEmpty(color)) {
            lblName.setForeColor(color);
        }
        lblName.setFontSize(12);
        return lblName;
    }

    /**
     * Pill-shaped tag with a 10px radius, 2px/8px padding and a 1px border on all four sides in
     * the given colour.
     */
    private LabelAp createTypeLabelAp(String apKey, String text, String color, String boderColor) {
        return new HRLabelAp.Builder(apKey).setName(text)
                .setFontSize(12).setForeColor(color).setGrow(0).setShrink(1).setRadius("10px").setPaddingTop("2px")
                .setPaddingBottom("2px").setPaddingLeft("8px").setPaddingRight("8px").setBorderBottom("1px" + BODER_SOLID + boderColor)
                .setBorderLeft("1px" + BODER_SOLID + boderColor).setBorderRight("1px" + BODER_SOLID + boderColor).setBorderTop("1px" + BODER_SOLID + boderColor).setShrink(0).build();
    }

    /**
     * 工具-选中方案
     */
    private void handleSelectPlan(String key, HRPageCache pageCache) {
        // The id comes from stripping both prefixes, e.g. "lbl_plan42" and "flex_plan42" both give
        // "42". Clicking the row that is already selected repaints it and reloads its form.
        if (key.contains(KEY_PLAN_LABEL) || key.contains(KEY_PLAN_FLEX)) {
            String id = key.replace(KEY_PLAN_LABEL, "");
            id = id.replace(KEY_PLAN_FLEX, "");
            String currentId = pageCache.get(CACHE_SELECTID, String.class);
            Map<String, LinkedHashMap<String, Object>> planInfo = pageCache.get(CACHE_PLANINFO, Map.class);
            // 置空上一个
            if (HRStringUtils.isNotEmpty(currentId)) {
                // The previous id must be a key of planInfo, because updatePlanAp reads its name
                // and preset flag from there.
                updatePlanAp(planInfo, currentId, Boolean.FALSE);
                this.getView().setVisible(false, FLEX_NEW);
                this.getView().setEnable(true, KEY_ADDPLAN_FLEX);
                updateLabel(COLOR_LABEL_BLACK, ResManager.loadKDString("+ 新增方案", "ReportPlanConfigPlugin_2", "hr-hspm-formplugin", new Object[0]), KEY_ADD_LABEL);
            }
            // 再设置
            setSelectedPlan(pageCache, planInfo, id);
        }
    }

    /**
     * Rebuilds the whole row from the cached name and preset flag and replaces the control under
     * the same key, which switches its look between selected and unselected.
     */
    private void updatePlanAp(Map<String, LinkedHashMap<String, Object>> planInfo, String currentId,
                              Boolean isSelected) {
        LinkedHashMap<String, Object> obj = planInfo.get(currentId);
        String name = (String) obj.get("name");
        Boolean isSystem = (Boolean) obj.get("issyspreset");
        FlexPanelAp planFlexAp = createPlanAp(Long.valueOf(currentId), name, isSystem, isSelected);
        this.getView().updateControlMetadata(KEY_PLAN_FLEX + currentId, planFlexAp.createControl());
    }

    private void setSelectedPlan(HRPageCache pageCache, Map<String, LinkedHashMap<String, Object>> planInfo,
                                 String id) {
        // The add area is reset here as well as in handleSelectPlan, because initSelectedPlan
        // calls this method directly when nothing was selected before.
        this.getView().setVisible(false, FLEX_NEW);
        this.getView().setEnable(true, KEY_ADDPLAN_FLEX);
        updateLabel(COLOR_LABEL_BLACK, ResManager.loadKDString("+ 新增方案", "ReportPlanConfigPlugin_2", "hr-hspm-formplugin", new Object[0]), KEY_ADD_LABEL);
        // 再选中
        updatePlanAp(planInfo, id, Boolean.TRUE);

        // The selection is recorded before the form opens, so later clicks and add operations know
        // which row to repaint.
        pageCache.put(CACHE_SELECTID, id);
        // 右侧显示详情
        setBasePamaterShow(FLEX_DETAIL, ReportTypeEnum.STATUS_CACHE.get(ReportDisplayHelper.getType(getView())).getPlan(), Long.valueOf(id));
    }

    private void setBasePamaterShow(String targetKey, String formId, Long pkId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        // A null pkId leaves the status unset and no record loaded, which is how handleAddPlan
        // opens an empty form.
        if (pkId != null) {
            baseShowParameter.setPkId(pkId);
            baseShowParameter.setStatus(OperationStatus.EDIT);
        }
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_DETAIL_EVENT));
        baseShowParameter.getOpenStyle().setTargetKey(targetKey);
        baseShowParameter.setFormId(formId);
        baseShowParameter.setCustomParam("type", ReportDisplayHelper.getType(getView()));
        baseShowParameter.setSendToClient(true);
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The child page id is cached before showForm, so the unsaved-change checks can find the
        // child view later.
        getPageCache().put(CHILD_PAGE_ID, baseShowParameter.getPageId());
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Deselects any current row, shows the new-plan hint, then disables and greys the add control
     * so it cannot be triggered twice. Finally it opens an empty plan form.
     */
    private void handleAddPlan(String key) {
        if (OP_ADD.equals(key)) {
            HRPageCache pageCache = new HRPageCache(getView());
            String currentId = pageCache.get(CACHE_SELECTID, String.class);
            if (HRStringUtils.isNotEmpty(currentId)) {
                Map<String, LinkedHashMap<String, Object>> planInfo = pageCache.get(CACHE_PLANINFO, Map.class);
                updatePlanAp(planInfo, currentId, Boolean.FALSE);
                // Removing the selection means the next plan click skips the repaint of a row that
                // is no longer selected.
                pageCache.remove(CACHE_SELECTID);
            }
            this.getView().setVisible(true, FLEX_NEW);
            this.getView().setEnable(false, KEY_ADDPLAN_FLEX);
            updateLabel("#B2B2B2", ResManager.loadKDString("+ 新增方案", "ReportPlanConfigPlugin_2", "hr-hspm-formplugin", new Object[0]), KEY_ADD_LABEL);
            setBasePamaterShow(FLEX_DETAIL, ReportTypeEnum.STATUS_CACHE.get(ReportDisplayHelper.getType(getView())).getPlan(), null);
        }
    }

    private void updateLabel(String color, String message, String key) {
        LabelAp labelAp = new LabelAp();
        labelAp.setForeColor(color);
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(message));
        this.getView().updateControlMetadata(key, labelAp.createControl());
    }

    private void initSelectedPlan(HRPageCache pageCache, Map<String, LinkedHashMap<String, Object>> planInfo) {
        String currentId = pageCache.get(CACHE_SELECTID, String.class);
        // With no plans at all, the page starts in add mode.
        if (CollectionUtils.isEmpty(planInfo)) {
            handleAddPlan(OP_ADD);
            return;
        }

        Long id = getCurrentId(currentId, pageCache, planInfo);
        if (id == null) {
            handleAddPlan(OP_ADD);
            return;
        }
        setSelectedPlan(pageCache, planInfo, String.valueOf(id));
    }

    /**
     * 获取当前应该在选中的方案id
     */
    private Long getCurrentId(String currentId, HRPageCache pageCache, Map<String, LinkedHashMap<String, Object>> planInfo) {
        Long id = null;
        // A cached selection that is still in planInfo is kept. Otherwise the open parameters
        // apply only on the first pass: op_type "new" returns null, which means add mode, and
        // "modify" takes the "id" parameter. Otherwise the repository default plan is used,
        // falling back to the first cached id. E.g. opened with "modify" and id 42, the first call
        // returns 42; later calls go to the default plan, because the flag is already "1".
        if (HRStringUtils.isEmpty(currentId) || !planInfo.containsKey(currentId)) {
            String formViewType = (String) getView().getFormShowParameter().getCustomParam(OP_TYPE);
            String isInitialized = pageCache.get(CACHE_ISINITIALIZED, String.class);
            if (!"1".equals(isInitialized)) {
                pageCache.put(CACHE_ISINITIALIZED, "1");
                if ("new".equals(formViewType)) {
                    return null;
                } else if ("modify".equals(formViewType)) {
                    id = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
                }
            }
            if (id == null) {
                DynamicObject obj = ReportPlanRepository.getDefaultPlan(ReportDisplayHelper.getType(getView()));
                id = obj != null ? HRJSONUtils.getLongValOfCustomParam(obj.get("id")) : HRJSONUtils.getLongValOfCustomParam(pageCache.get(CACHE_FIRST, String.class));
            }
        } else {
            id = Long.valueOf(currentId);
        }
        return id;
    }

    /**
     * 判断方案内容是否有改变
     */
    private boolean isChildViewChanged() {
        String childPageId = getPageCache().get(CHILD_PAGE_ID);
        IFormView childView = StringUtils.isNotBlank(childPageId) ? getView().getViewNoPlugin(childPageId) : null;
        // True only when a child page id is cached, its view exists, its model has changed data
        // and the plan is not preset, so edits to preset plans never prompt.
        return childView != null && childView.getModel().getDataChanged() && !(Boolean) childView.getModel().getValue("issyspreset");
    }

}
