/*
 * Builds, at bind time, a panel of the current report type's display plans as dynamic flex
 * controls, keeps the selected plan in the page cache and opens that plan's form in the detail
 * container beside the panel. beforeBindData creates the plan rows and caches the plan map and row
 * count, which afterBindData then reads to set up the expand/collapse toggle and to select the
 * cached or default plan. Clicks on plan boxes repaint the old selection gray and the new one
 * blue. The add and delete operations are checked before they run, and afterwards open a blank
 * plan form or ask for confirmation. A confirmed delete removes the plan and refreshes the view,
 * which rebuilds the panel from the repository.
 */
package kd.hr.hspm.formplugin.web.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.query.SchemeQuery;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hspm.business.domian.repository.ReportPlanRepository;
import kd.hr.hspm.formplugin.web.report.helper.ReportDisplayHelper;
import kd.sdk.hr.hspm.common.enums.ReportTypeEnum;

/**
 * 报表显示方案配置
 */
public class ReportConfigPlugin extends HRDynamicFormBasePlugin {

    /**
     * Container that receives the plan form opened by setBasePamaterShow.
     */
    private static final String FLEX_DETAIL = "flexdetail";
    private static final String KEY_CONTENT_FLEX = "flex_content";
    private static final String KEY_PLAN_FLEX = "flex_plan";
    private static final String KEY_PLAN_LABEL = "lbl_plan";
    private static final String KEY_ADDPLAN_FLEX = "flexaddplan";
    private static final String KEY_ISSYSPRESET = "issyspreset";
    private static final String KEY_DELETE_IMG = "img_delete";
    private static final String KEY_DELETE_FLEX = "flex_delete";
    private static final String KEY_ADD_IMG = "img_add";
    private static final String KEY_ADD_LABEL = "lbl_add";
    private static final String KEY_TAG = "tag";

    /**
     * Page-cache key for the selected plan's id as a string; it is removed while a new plan is
     * being added.
     */
    private static final String CACHE_SELECTID = "cache_selectid";
    /**
     * Page-cache key for the map from plan id string to plan data, written by buildUserPlans; when
     * read back, each value is a map read by the keys name and issyspreset.
     */
    private static final String CACHE_PLANINFO = "cache_planinfo";
    /**
     * Page-cache key for the number of rows built by buildUserPlans, used to hide or show rows 1
     * and up.
     */
    private static final String CACHE_GROUP = "cache_group";

    private static final String COLOR_GRAY = "color_gray";
    private static final String COLOR_BLUE = "color_blue";
    private static final String FONT_RIGHT = "kdfont kdfont-right";
    private static final String FONT_BOTTOM = "kdfont kdfont-bottom";
    private static final String FONT_DELETE = "kdfont kdfont-shanchu-s";
    private static final String URL_ADD = "/icons/pc/other/add_16_16.png";
    /**
     * Callback id that ties the delete confirmation to confirmCallBack.
     */
    private static final String EVENT_DELETE = "event_delete";
    /**
     * Close-callback action id of the detail form; when that form closes, closedCallBack closes
     * this view too.
     */
    private static final String KEY_DETAIL_EVENT = "detail_event";
    /**
     * Border style segments placed between width and color, giving strings such as
     * 1px_solid_#bbbbbb.
     */
    private static final String BODER_SOLID = "_solid_";
    private static final String BODER_DASHED = "_dashed_";
    /**
     * Operation keys bound to the add and delete controls; beforeDoOperation and afterDoOperation
     * dispatch on them.
     */
    private static final String OP_ADD = "donothing_add";
    private static final String OP_DELETE = "donothing_delete";
    /**
     * Plans in the first row (next to the add box), and the plan count above which the more toggle
     * is shown; later rows take one plan more.
     */
    private static final int MAX_COUNT = 4;
    /**
     * Names longer than this many characters get a fixed 100px label width.
     */
    private static final int FONT_LIMIT_COUNT = 8;
    /** 页面展示方案最多为9个 */
    private static final int MAX_PLAN_COUNT = 9;
    /**
     * One shared query object, used by checkDeletePlan to list the filter schemes of the report
     * page.
     */
    private static final SchemeQuery SCHEME_QUERY = new SchemeQuery();
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The more toggle controls are static form controls, so they are registered here; the plan
        // controls are created at runtime and get their listeners in onGetControl.
        this.addClickListeners("imgmore", "lblmore", "flexmore");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Fills the flexuserplan container with runtime controls built from plan metadata;
        // buildUserPlans also writes CACHE_PLANINFO and CACHE_GROUP, which afterBindData reads, so
        // this has to run first.
        Container container = (Container) getView().getControl("flexuserplan");
        FlexPanelAp flexAp = this.buildUserPlans();
        container.getItems().addAll(((Container)flexAp.buildRuntimeControl()).getItems());
        IFormView view = this.getView();
        // Indexing the new items lets the view find the dynamic controls by key, and the metadata
        // update sends the new layout to the client.
        view.createControlIndex(container.getItems());
        view.updateControlMetadata("flexuserplan", flexAp.createControl());
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        HRPageCache pageCache = new HRPageCache(this.getView());
        // Plan map cached by buildUserPlans during beforeBindData of the same bind.
        Map<String, LinkedHashMap<String, Object>> planInfo = (Map<String, LinkedHashMap<String, Object>>) pageCache.get(CACHE_PLANINFO, Map.class);
        // Collapse state is applied before the selection; initSelectedPlan also opens the selected
        // plan's form in the detail container.
        this.initMorePanel(pageCache, planInfo);
        this.initSelectedPlan(pageCache, planInfo);
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        // Dynamic controls are not in the form's static metadata, so each key family gets a
        // runtime control here with this plugin as click listener; keys match by prefix, e.g.
        // lbl_plan123 is the label of plan 123.
        if(key.contains(KEY_PLAN_LABEL) || KEY_ADD_LABEL.equals(key)){
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            if(KEY_ADD_LABEL.equals(key)){
                // The add label carries the add operation key, so clicking it runs donothing_add
                // through beforeDoOperation and afterDoOperation.
                label.setOperationKey(OP_ADD);
            }
            args.setControl(label);
        }
        if(key.contains(KEY_DELETE_IMG) || KEY_ADD_IMG.equals(key)){
            Image img = new Image();
            img.setKey(key);
            img.setView(this.getView());
            img.addClickListener(this);
            // Delete icons carry the delete operation; the add image gets no operation key here.
            if(key.contains(KEY_DELETE_IMG)){
                img.setOperationKey(OP_DELETE);
            }
            args.setControl(img);
        }
        // flexaddplan does not contain flex_plan, so the add box is matched by its exact key,
        // while plan boxes and their inner content boxes are matched by prefix.
        if( KEY_ADDPLAN_FLEX.equals(key) || key.contains(KEY_PLAN_FLEX) || key.contains(KEY_CONTENT_FLEX)){
            Container container = new Container();
            container.setKey(key);
            container.setView(this.getView());
            container.addClickListener(this);
            if(key.contains(KEY_ADDPLAN_FLEX)){
                container.setOperationKey(OP_ADD);
            }
            args.setControl(container);
        }
    }

    /**
     * 控件点击事件
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        HRPageCache pageCache = new HRPageCache(this.getView());
        // Both handlers inspect the key, so at most one of them acts: plan keys go to selection,
        // the three more controls to expand/collapse.
        this.handleSelectPlan(key, pageCache);
        this.handleMorePanel(key, pageCache);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String key = source.getOperateKey();
        // Either check may cancel the operation; the add check counts saved plans, and the delete
        // check looks for schemes that reference the selected plan.
        this.checkAddPlan(key, args);
        this.checkDeletePlan(key, args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Each handler acts only for its own operation key.
        this.handleAddPlan(key);
        this.handleDeletePlan(key);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes on the delete confirmation deletes; the deleted plan is the cached selection,
        // which is the plan whose delete icon was clicked, since only the selected plan shows its
        // icon.
        if(evt.getResult() == MessageBoxResult.Yes && HRStringUtils.equals(EVENT_DELETE,evt.getCallBackId())){
            HRPageCache pageCache = new HRPageCache(this.getView());
            String currentId = pageCache.get(CACHE_SELECTID, String.class);
            ReportPlanRepository.delete(Long.valueOf(currentId));
            // The refresh operation reloads the view; on the next bind the panel is rebuilt from
            // the repository, and because the deleted id is no longer in the plan map,
            // initSelectedPlan falls back to the default plan.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Closing the plan form opened in the detail container also closes this configuration
        // view.
        if(StringUtils.equals(closedCallBackEvent.getActionId(), KEY_DETAIL_EVENT)){
            this.getView().close();
        }
    }

    /**
     * 公用：更新标签VO
     * @param color 颜色
     * @param name 名称
     * @param key 控件KEY
     */
    private void updateLabel(String color, String name, String key){
        // Sends new metadata for an existing label so its text and color change on the client; it
        // is used for the more label.
        LabelAp labelAp = new LabelAp();
        labelAp.setForeColor(color);
        labelAp.setHidden(false);
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(name));
        this.getView().updateControlMetadata(key,labelAp.createControl());
    }

    /**
     * 公用：创建方案的Flex
     * @param key flex控件KEY
     * @param boderColor 边框颜色
     * @param boderType 边框类型
     * @return FlexPanelAp
     */
    private FlexPanelAp createPlanFlexPanel(String key, String boderColor, String boderType){
        // Outer 160x30 box shared by the add box and the plan boxes; its items are centered and
        // not wrapped.
        FlexPanelAp planAp = new FlexPanelAp();
        planAp.setClickable(true);
        planAp.setKey(key);
        planAp.setWidth(new LocaleString("160px"));
        planAp.setHeight(new LocaleString("30px"));
        planAp.setWrap(false);
        planAp.setGrow(0);
        planAp.setAlignItems("center");
        planAp.setJustifyContent("center");
        Padding padding = new Padding();
        padding.setTop("1px");
        padding.setBottom("1px");
        // A 12px right margin separates neighbouring boxes in a row.
        Margin imageMargin = new Margin();
        imageMargin.setRight("12px");
        Style flexStyle = new Style();
        flexStyle.setMargin(imageMargin);
        Border border = new Border();
        // Builds the border value, e.g. 1px + _dashed_ + #5E80EB gives 1px_dashed_#5E80EB, which
        // is applied to all four sides.
        String borderType = "1px" + boderType + boderColor;
        border.setTop(borderType);
        border.setBottom(borderType);
        border.setLeft(borderType);
        border.setRight(borderType);
        flexStyle.setBorder(border);
        planAp.setStyle(flexStyle);
        return planAp;
    }

    /**
     * 构造用户方案面板
     * @return FlexPanelAp
     */
    private FlexPanelAp buildUserPlans(){
        IFormView view = this.getView();
        HRPageCache pageCache = new HRPageCache(view);
        // Loads the saved plans of the current report type; they are laid out in rows inside one
        // outer panel.
        DynamicObject[] userPlans = ReportPlanRepository.getUserPlan(ReportDisplayHelper.getType(view));
        int length = userPlans.length;
        FlexPanelAp totalAp = new FlexPanelAp();
        totalAp.setKey("flexuserplan");
        totalAp.setWrap(true);
        totalAp.setGrow(0);
        totalAp.setAlignItems("center");
        totalAp.setJustifyContent("flex-start");
        //flex分组
        int group = (length + 1) / MAX_COUNT + 1;
        // Filled as plans are placed and cached at the end, keyed by the id as a string.
        Map<String, DynamicObject> planInfo = new HashMap<>(length);
        int currentIndex = 0;
        pageCache.put(CACHE_GROUP, group);
        for(int index = 0; index < group; index ++ ){
            FlexPanelAp userPlanAp = new FlexPanelAp();
            userPlanAp.setKey("flexuserplan" + index);
            userPlanAp.setWrap(true);
            userPlanAp.setGrow(0);
            userPlanAp.setAlignItems("center");
            userPlanAp.setJustifyContent("flex-start");
            Style style = new Style();
            // Rows after the first get a 10px top gap.
            if(index != 0){
                Margin margin = new Margin();
                margin.setTop("10px");
                style.setMargin(margin);
            }
            userPlanAp.setStyle(style);
            if(index == 0){
                FlexPanelAp addPlanAp = createAddPlanAp();
                userPlanAp.getItems().add(addPlanAp);
            }
            // Places up to five plans per row; currentIndex carries over between rows and is not
            // advanced on break, so the plan that stops row 0 at index1 == MAX_COUNT opens the
            // next row.
            for(int index1 = 0; index1 <= MAX_COUNT; index1 ++, currentIndex ++){
                // Row 0 stops after four plans because its first slot is taken by the add box.
                if(currentIndex < length && !(index == 0 && index1 == MAX_COUNT)){
                    Long id = userPlans[currentIndex].getLong("id");
                    String name = userPlans[currentIndex].getString("name");
                    Boolean isSystem = userPlans[currentIndex].getBoolean(KEY_ISSYSPRESET);
                    // All plans start gray; afterBindData repaints the selected one blue.
                    FlexPanelAp planAp = createPlanAp(id, name, isSystem, COLOR_GRAY);
                    planInfo.put(String.valueOf(id), userPlans[currentIndex]);
                    userPlanAp.getItems().add(planAp);
                }else{
                    break;
                }
            }
            totalAp.getItems().add(userPlanAp);
        }
        pageCache.put(CACHE_PLANINFO, planInfo);
        return totalAp;
    }

    /**
     * 构造添加方案
     * @return 添加方案的FlexPanel
     */
    private FlexPanelAp createAddPlanAp(){
        // A dashed blue border marks the add box.
        FlexPanelAp addPlanAp = this.createPlanFlexPanel(KEY_ADDPLAN_FLEX, "#5E80EB", BODER_DASHED);
        // The box, the image and the label all carry the add operation, so a click on any of them
        // starts donothing_add.
        addPlanAp.setOperationKey(OP_ADD);
        ImageAp addImageAp = new ImageAp();
        addImageAp.setClickable(true);
        addImageAp.setOperationKey(OP_ADD);
        addImageAp.setKey(KEY_ADD_IMG);
        addImageAp.setImageKey(URL_ADD);
        LabelAp addLabel = this.createLabelAp(KEY_ADD_LABEL, ResManager.loadKDString("添加方案", "ReportConfigPlugin_4",
                "hr-hspm-formplugin"), "#5E80EB", "5px", null);
        addLabel.setWidth(new LocaleString("60"));
        addLabel.setOperationKey(OP_ADD);
        addPlanAp.getItems().add(addImageAp);
        addPlanAp.getItems().add(addLabel);
        return addPlanAp;
    }

    /**
     * 更新方案信息
     * @param planInfo 缓存的方案集合
     * @param currentId 选择的方案Id
     * @param type 颜色类型
     */
    private void updatePlanAp(Map<String,LinkedHashMap<String,Object>> planInfo,
                              String currentId, String type){
        // Rebuilds one plan box from the cached plan map and replaces its metadata; it repaints a
        // plan gray on deselection and blue on selection, and currentId has to be a key of
        // planInfo.
        LinkedHashMap<String, Object> obj = planInfo.get(currentId);
        String name = (String) obj.get("name");
        Boolean isSystem = (Boolean) obj.get(KEY_ISSYSPRESET);
        FlexPanelAp planFlexAp = createPlanAp(Long.valueOf(currentId), name, isSystem, type);
        this.getView().updateControlMetadata(KEY_PLAN_FLEX + currentId, planFlexAp.createControl());
    }

    /**
     * 构造方案
     * @param id 方案ID
     * @param name 方案名称
     * @param isSystem 是否是系统预制的
     * @param type 颜色类型
     * @return 方案FlexPanel
     */
    private FlexPanelAp createPlanAp(Long id, String name, Boolean isSystem, String type){
        // Both colors stay empty for any other type value.
        String color = "";
        String boderColor = "";
        switch (type){
            case COLOR_GRAY:
                color = "#666666";
                boderColor = "#bbbbbb";
                break;
            case COLOR_BLUE:
                color = "#5E80EB";
                boderColor = "#5E80EB";
                break;
            default:
        }
        // A plan's controls share the id suffix: flex_plan{id} box, flex_content{id} inner box,
        // lbl_plan{id} label, and either img_delete{id} or tag{id}; handleSelectPlan strips these
        // prefixes to get the id back.
        FlexPanelAp planAp = this.createPlanFlexPanel(KEY_PLAN_FLEX + id, boderColor, BODER_SOLID);
        FlexPanelAp contentAp = new FlexPanelAp();
        contentAp.setClickable(true);
        contentAp.setKey(KEY_CONTENT_FLEX + id);
        contentAp.setWrap(false);
        // The content box grows to fill the space that the delete box leaves.
        contentAp.setGrow(1);
        Style contentStyle = new Style();
        Margin contentMargin = new Margin();
        contentMargin.setRight("5px");
        contentMargin.setLeft("5px");
        contentStyle.setMargin(contentMargin);
        contentAp.setStyle(contentStyle);
        contentAp.setAlignItems("center");
        contentAp.setJustifyContent("center");
        planAp.getItems().add(contentAp);

        LabelAp label = createLabelAp(KEY_PLAN_LABEL + id, name, color, null, null);
        contentAp.getItems().add(label);
        // Only plans that are not system presets get a delete icon; presets get a preset tag
        // instead and so offer no delete.
        if(!isSystem){
            FlexPanelAp delAp = new FlexPanelAp();
            delAp.setClickable(true);
            delAp.setKey(KEY_DELETE_FLEX + id);
            delAp.setWrap(true);
            delAp.setGrow(0);
            delAp.setJustifyContent("flex-end");
            VectorAp deleteVectorAp = new VectorAp();
            deleteVectorAp.setKey(KEY_DELETE_IMG + id);
            deleteVectorAp.setClickable(true);
            deleteVectorAp.setOperationKey(OP_DELETE);
            Margin imageMargin = new Margin();
            imageMargin.setRight("5px");
            Style imgStyle = new Style();
            imgStyle.setMargin(imageMargin);
            deleteVectorAp.setStyle(imgStyle);
            deleteVectorAp.setfontClass(FONT_DELETE);
            deleteVectorAp.setForeColor("#F5F6F8");
            // The delete icon starts hidden; setSelectedPlan shows it only for the selected plan,
            // and deselection hides it again.
            this.getView().setVisible(false, KEY_DELETE_IMG + id);
            delAp.getItems().add(deleteVectorAp);
            planAp.getItems().add(delAp);
        }else{
            LabelAp tag = createDefaultLabelAp(KEY_TAG + id, ResManager.loadKDString("预置", "ReportConfigPlugin_6",
                            "hr-hspm-formplugin"), color, boderColor);
            contentAp.getItems().add(tag);
        }
        return planAp;
    }

    /**
     * 构造预制标签
     * @param name 名称
     * @param color 字体颜色
     * @param boderColor 边框颜色
     * @return LabelAp
     */
    private LabelAp createDefaultLabelAp(String apKey, String name, String color, String boderColor){
        // Small pill-shaped tag, 40px wide with a 10px radius and a 1px solid border in the plan's
        // border color, shown beside a preset plan's name.
        return new HRLabelAp.Builder(apKey)
                .setName(name)
                .setFontSize(10)
                .setForeColor(color)
                .setGrow(0)
                .setShrink(1)
                .setWidth(new LocaleString("40px"))
                .setRadius("10px")
                .setMarginLeft("5px")
                .setPaddingLeft("5px")
                .setPaddingRight("5px")
                .setBorderBottom("1px" + BODER_SOLID + boderColor)
                .setBorderLeft("1px" + BODER_SOLID + boderColor)
                .setBorderRight("1px" + BODER_SOLID + boderColor)
                .setBorderTop("1px" + BODER_SOLID + boderColor)
                .setTextAlign("center")
                .build();
    }

    /**
     * 创建标签控件
     * @param key 控件KEY
     * @param name 名称
     * @param color 字体颜色
     * @return LabelAp
     */
    private static LabelAp createLabelAp(String key, String name, String color, String marginLeft, String marginRight){
        LabelAp lblName = new LabelAp();
        lblName.setKey(key);
        // Labels are clickable, so a click on a plan's name selects that plan.
        lblName.setClickable(true);
        lblName.setName(new LocaleString(name));
        // E.g. a 10-character name exceeds the 8-character limit and gets width 100px; shorter
        // names keep the default width.
        if(name.length() > FONT_LIMIT_COUNT){
            lblName.setWidth(new LocaleString("100px"));
        }
        if(HRStringUtils.isNotEmpty(color)){
            lblName.setForeColor(color);
        }
        lblName.setFontSize(12);
        Style style = new Style();
        Margin margin = new Margin();
        // Margins are set only when given; plan labels pass none, and the add label passes a 5px
        // left margin.
        if(HRStringUtils.isNotEmpty(marginLeft)){
            margin.setLeft(marginLeft);
        }
        if(HRStringUtils.isNotEmpty(marginRight)){
            margin.setRight(marginRight);
        }
        style.setMargin(margin);
        lblName.setStyle(style);
        return lblName;
    }

    /**
     * 传递详情界面参数
     * @param targetKey 显示区域
     * @param formId 界面ID
     * @param pkId 数据ID
     */
    private void setBasePamaterShow(String targetKey, String formId, Long pkId){
        // Opens the given form inside targetKey as an in-container child of this view.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        // With an id, the form opens that plan for editing; with null, no pk or status is set,
        // which handleAddPlan uses to open a new plan.
        if(pkId != null ){
            baseShowParameter.setPkId(pkId);
            baseShowParameter.setStatus(OperationStatus.EDIT);
        }
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_DETAIL_EVENT));
        baseShowParameter.getOpenStyle().setTargetKey(targetKey);
        baseShowParameter.setFormId(formId);
        // Passes the report type on to the opened form.
        baseShowParameter.setCustomParam("type", ReportDisplayHelper.getType(this.getView()));
        baseShowParameter.setSendToClient(true);
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 显示多余的界面
     * @param pageCache 缓存
     * @param planInfo 方案信息
     */
    private void initMorePanel(HRPageCache pageCache,
                               Map<String,LinkedHashMap<String,Object>> planInfo){
        // The more toggle is shown only with more than four plans, i.e. more than fit in row 0.
        Boolean isNeedMore = planInfo.size() > MAX_COUNT;
        this.getView().setVisible(isNeedMore, "flexmore");
        Integer isMore = pageCache.get("lblmore", Integer.class);
        //更多隐藏
        boolean isHide = isNeedMore && (isMore == null || 1 == isMore);
        if(isHide){
            // CACHE_GROUP was written by buildUserPlans in beforeBindData of this bind.
            int group = pageCache.get(CACHE_GROUP, Integer.class);
            for(int index = 1 ; index < group; index ++){
                this.getView().setVisible(false, "flexuserplan" + index);
            }
            pageCache.put("lblmore", 1);
        }
    }

    /**
     * 切换选择的方案
     * @param key 选择方案的key
     * @param pageCache pageCache
     */
    private void handleSelectPlan(String key, HRPageCache pageCache){
        //方案选择
        if(key.contains(KEY_PLAN_LABEL) || key.contains(KEY_PLAN_FLEX) || key.contains(KEY_CONTENT_FLEX)){
            // Strips the prefixes to get the plan id, e.g. the content box key flex_content123
            // gives 123.
            String id = key.replace(KEY_PLAN_LABEL,"");
            id = id.replace(KEY_PLAN_FLEX,"");
            id = id.replace(KEY_CONTENT_FLEX,"");
            String currentId = pageCache.get(CACHE_SELECTID, String.class);
            Map<String,LinkedHashMap<String,Object>> planInfo = (Map<String, LinkedHashMap<String, Object>>)
                    pageCache.get(CACHE_PLANINFO, Map.class);
            // With a current selection, that plan is repainted gray and its delete icon hidden
            // before the clicked plan is selected; clicking the selected plan repaints it gray,
            // then blue again, and reopens its form.
            if(HRStringUtils.isNotEmpty(currentId)){
                this.updatePlanAp(planInfo, currentId, COLOR_GRAY);
                this.getView().setVisible(false, KEY_DELETE_IMG + currentId);
            }
            //选择方案
            this.setSelectedPlan(pageCache,planInfo,id);
        }
    }

    /**
     * 初始化选择的方案
     * @param pageCache 缓存
     * @param planInfo 方案信息
     */
    private void initSelectedPlan(HRPageCache pageCache, Map<String,LinkedHashMap<String,Object>> planInfo){
        //初始化默认方案的选中与右侧内容展示
        String currentId = pageCache.get(CACHE_SELECTID, String.class);
        Long id;
        // Falls back to the report type's default plan when nothing is selected or when the cached
        // id is not among the loaded plans, e.g. after the selected plan was deleted.
        if(HRStringUtils.isEmpty(currentId) || !planInfo.containsKey(currentId)){
            DynamicObject obj = ReportPlanRepository.getDefaultPlan(ReportDisplayHelper.getType(this.getView()));
            id = obj.getLong("id");
            pageCache.put(CACHE_SELECTID, String.valueOf(id));
        }else{
            id = Long.valueOf(currentId);
        }
        this.setSelectedPlan(pageCache, planInfo, String.valueOf(id));
    }

    /**
     * 设置选中的plan
     * @param planInfo 方案缓存信息
     * @param id id
     */
    private void setSelectedPlan(HRPageCache pageCache,Map<String,LinkedHashMap<String,Object>> planInfo,
                                  String id){
        // Repaints the plan blue, shows its delete icon (present only on non-preset plans), caches
        // it as the selection and opens its plan form in the detail container.
        this.updatePlanAp(planInfo, id, COLOR_BLUE);
        String deleteKey = KEY_DELETE_IMG + id;
        this.getView().setVisible(Boolean.TRUE, new String[]{deleteKey});
        pageCache.put(CACHE_SELECTID, id);
        // The form id to open is the plan form that ReportTypeEnum gives for the current report
        // type.
        this.setBasePamaterShow(FLEX_DETAIL, ReportTypeEnum.STATUS_CACHE
                .get(ReportDisplayHelper.getType(this.getView())).getPlan(), Long.valueOf(id));
    }

    /**
     * 控制更多方案的显示
     * @param key 更多控件KEY
     * @param pageCache 缓存
     */
    private void handleMorePanel(String key, HRPageCache pageCache){
        //更多
        if("imgmore".equals(key) || "lblmore".equals(key) || "flexmore".equals(key)){
            Vector imgMore = (Vector)this.getControl("imgmore");
            int group = pageCache.get(CACHE_GROUP, Integer.class);
            Integer more = (Integer)pageCache.get("lblmore", Integer.class);
            // Toggle: a cached 0 (expanded) collapses rows 1 and up, shows the expand text with a
            // right arrow and caches 1; otherwise (null or 1) it expands them, shows the collapse
            // text with a down arrow and caches 0.
            if(more != null && 1 != more){
                this.updateLabel("#5E80EB", ResManager.loadKDString("展开", "ReportConfigPlugin_0",
                        "hr-hspm-formplugin"), "lblmore");
                imgMore.setFontClass(FONT_RIGHT);
                pageCache.put("lblmore", 1);
                for(int index = 1 ; index < group; index ++){
                    this.getView().setVisible(Boolean.FALSE, "flexuserplan" + index);
                }
            }else{
                this.updateLabel("#5E80EB", ResManager.loadKDString("收起", "ReportConfigPlugin_1",
                        "hr-hspm-formplugin"), "lblmore");
                imgMore.setFontClass(FONT_BOTTOM);
                pageCache.put("lblmore", 0);
                for(int index = 1 ; index < group; index ++){
                    this.getView().setVisible(Boolean.TRUE, "flexuserplan" + index);
                }
            }
        }
    }

    /**
     * 判断是否可以添加方案
     * @param key 按钮KEY
     * @param args 事件
     */
    private void checkAddPlan(String key, BeforeDoOperationEventArgs args){
        if(OP_ADD.equals(key)){
            // Counts saved plans of the current report type; with 9 or more, the add is refused
            // with a tip and the operation is cancelled.
            DynamicObject[] planDys = ReportPlanRepository.getUserPlan(ReportDisplayHelper.getType(this.getView()));
            if (planDys.length >= MAX_PLAN_COUNT) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("新增失败：显示方案数量已达到上限。", "ReportConfigPlugin_7", "hr-hspm-formplugin"
                                ));
                args.setCancel(true);
            }
        }
    }

    /**
     * 判断是否可以删除方案
     * @param key 按钮KEY
     * @param args 事件
     */
    private void checkDeletePlan(String key, BeforeDoOperationEventArgs args){
        if(OP_DELETE.equals(key)){

            IFormView view = this.getView();
            // Lists the saved filter schemes of the report type's page form.
            List<FilterScheme> schemes = SCHEME_QUERY.getSchemeList(ReportTypeEnum.STATUS_CACHE
                    .get(ReportDisplayHelper.getType(view)).getPage());
            HRPageCache pageCache = new HRPageCache(this.getView());
            if(!schemes.isEmpty()){
                // The selected plan id as a Long, taken from its cached string form.
                Long currentId = HRJSONUtils.getLongValOfCustomParam(pageCache.get(CACHE_SELECTID, String.class));
                schemes.stream().forEach(item -> {
                    // Each scheme's JSON is parsed and its custfilters map is read for report_id,
                    // the plan that the scheme points to.
                    Object reportId = HRJSONUtils.convertJSONObjectToMap(
                            HRJSONUtils.convertJSONObjectToMap(item.getScheme()).get("custfilters")).
                            get("report_id");
                    // Long.equals matches only when report_id was parsed as a Long of the same
                    // value; every matching scheme shows the tip and cancels the delete.
                    if(currentId.equals(reportId)){
                        String warnTip = ResManager.loadKDString("删除失败：当前结构方案已被引用。", "ReportConfigPlugin_2",
                                "hr-hspm-formplugin");
                        view.showTipNotification(warnTip);
                        args.setCancel(true);
                    }
                });
            }
        }
    }

    /**
     * 处理添加方案
     * @param key 按钮KEY
     */
    private void handleAddPlan(String key){
        if(OP_ADD.equals(key)){
            HRPageCache pageCache = new HRPageCache(this.getView());
            String currentId = pageCache.get(CACHE_SELECTID, String.class);
            // Deselects any current plan: it is repainted gray, its delete icon is hidden and the
            // cached selection is cleared, so no plan is selected while the new one is edited.
            if(HRStringUtils.isNotEmpty(currentId)){
                Map<String,LinkedHashMap<String,Object>> planInfo = (Map<String, LinkedHashMap<String, Object>>)
                        pageCache.get(CACHE_PLANINFO, Map.class);
                //取消选中当前方案
                this.updatePlanAp(planInfo, currentId, COLOR_GRAY);
                this.getView().setVisible(false, KEY_DELETE_IMG + currentId);
                pageCache.remove(CACHE_SELECTID);
            }
            // A null pk opens the plan form empty, for a new plan.
            this.setBasePamaterShow(FLEX_DETAIL, ReportTypeEnum.STATUS_CACHE
                    .get(ReportDisplayHelper.getType(this.getView())).getPlan(), null);
        }
    }

    /**
     * 处理删除方案
     * @param key 按钮KEY
     */
    private void handleDeletePlan(String key){
        if(OP_DELETE.equals(key)){
            // The delete itself waits for the user's answer, handled in confirmCallBack under
            // EVENT_DELETE.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    EVENT_DELETE,this);
            String confirmTip = ResManager.loadKDString("删除选中后的“报表显示方案”后将无法恢复，确定删除吗？",
                    "ReportConfigPlugin_3","hr-hspm-formplugin");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, confirmCallBacks);
        }
    }
}
