/*
 * Builds the header panel of an employee file form from a JSON list of field descriptors passed in
 * the "params" custom parameter. It loads the values, then fills numbered slot controls of three
 * kinds: tag labels, name/value rows and icon-plus-label pairs. Running counters track the next
 * free slot, and unused slots are hidden afterwards. It also shows the direct superior and up to
 * two main department heads with hover tips. When the head picture changes, it runs an optional
 * face check, then either records the change in a pending-audit cache or saves it at once. Page
 * cache keys carry state between binding, clicks and property changes.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.head;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.service.ocr.HROcrValidateServiceHelper;
import kd.hr.hspm.business.ServiceFactory;
import kd.hr.hspm.business.helper.FileHeadHelper;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.hr.hspm.formplugin.web.schedule.utils.PercreFieldUtils;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.model.FileRelationModel;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Form plugin for the header; as a TipsListener it is registered on the superior image and the
 * first department-head image, whose tips are built in setTipsConent.
 */
public class HeadDrawPlugin extends AbstractFormPlugin implements TipsListener {
    private final static Log logger = LogFactory.getLog(HeadDrawPlugin.class);
    // 员工信息
    private Map<String, DynamicObject> data;
    /**
     * Maps a field number to an icon font class; any field found here is drawn in a
     * vectorap/vectoraplab slot instead of a tag or a two-row slot.
     */
    private static final Map<String, String> VECTORAP_FIELD = new HashMap<>();
    /**
     * Person entity helper; propertyChanged uses it to read the person's name when it needs a
     * default avatar.
     */
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_person");
    /**
     * Assignment relation helper; setTipsConent uses it to look up the current assignment of a
     * superior or department head.
     */
    private static final HRBaseServiceHelper EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    static {
        VECTORAP_FIELD.put("gender", "kdfont kdfont-kehu4");
        VECTORAP_FIELD.put("company", "kdfont kdfont-gongsi");
        VECTORAP_FIELD.put("adminorg", "kdfont kdfont-bumen2");
        VECTORAP_FIELD.put("position", "kdfont kdfont-gongwenbao");
        VECTORAP_FIELD.put("stdposition", "kdfont kdfont-gongwenbao");
        VECTORAP_FIELD.put("job", "kdfont kdfont-gongwenbao");
        VECTORAP_FIELD.put("location", "kdfont kdfont-gongzuodi3");
        VECTORAP_FIELD.put("phone", "kdfont kdfont-dianhua2");
        VECTORAP_FIELD.put("peremail", "kdfont kdfont-youjian");
    }

    /**
     * File type numbers for which the head picture may be edited when the business status
     * parameter is "1".
     */
    private static final ArrayList<String> MAIN_ERFILE_LIST;
    static  {
        MAIN_ERFILE_LIST = new ArrayList<>();
        MAIN_ERFILE_LIST.add("1110_S");
        MAIN_ERFILE_LIST.add("1010_S");
        MAIN_ERFILE_LIST.add("1150_S");
        MAIN_ERFILE_LIST.add("1190_S");
        MAIN_ERFILE_LIST.add("1070_S");
    }

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        // JSON list of field maps; the keys read here include number, name, source, configurable,
        // istagshow and, for the picture, isedit and isaudit.
        String headInfos = (String) this.getView().getFormShowParameter().getCustomParam("params");

        // The picture starts disabled and is enabled only by the check below or by
        // dealWHenOpenFromPCFile.
        this.getView().setEnable(false, "headsculpture");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String businessStatus = (String) formShowParameter.getCustomParam("businessstatus");
        boolean hasDepName = false;
        // 业务状态为1且档案文件类型属于主档时，头像可编辑
        String fileTypeNumber = (String) formShowParameter.getCustomParam("filetypenumber");

        // For example, businessstatus "1" with filetypenumber "1010_S" enables the picture, while
        // businessstatus "2", or a type not in the list, keeps it disabled.
        if (HRStringUtils.equals(businessStatus, "1") && MAIN_ERFILE_LIST.contains(fileTypeNumber)) {
            this.getView().setEnable(true, "headsculpture");
        }
        
        if (HRStringUtils.isNotEmpty(headInfos)) {
            // Employee views take a path that may add and remove position fields in this list
            // before it is drawn; other views query through FileHeadHelper directly.
            List<Map<String, Object>> headInfoList = SerializationUtils.fromJsonString(headInfos, List.class);
            // 查询数据库
            this.data = isEmployee() ? queryDataFromDb(headInfoList) : FileHeadHelper
                    .queryDataFromDb(headInfoList, this.getView().getFormShowParameter());
            // 展示头部
            for (Map<String, Object> field : headInfoList) {
                // Each field fills at most one slot, and the slot counters move only when a value
                // is shown, so empty values leave no gaps between filled slots.
                handleField(field);
                // Records whether the header asks for a depname field; on the employee path this
                // decides whether department heads are loaded at all.
                if(!hasDepName && "depname".equals(field.get("number"))) {
                    hasDepName = true;
                }
            }
            //对来自于PC我的档案界面的特殊处理
            dealWHenOpenFromPCFile(headInfoList);
        }
        //删除多余的控件
        setRedundantLabelInvisible();
        // These steps run even when no params were passed, so leftover slots are still hidden and
        // the superior area is still set up.
        setErFileType();
        setSuperAndDepCharge(hasDepName);

         // Stores the picture path as bound so that dealHeadPicCache can compare it with a later
         // upload through the "oldpicpathcache" key.
         boolean headPic = getModel().getDataEntity().containsProperty("headsculpture");
         if (headPic) {
             String headPath = (String) getModel().getValue("headsculpture");
             this.getView().getPageCache().put("oldpicpathcache", headPath);
         }
    }

    /**
     * 员工服务端需要查询实发字段-任职类别
     */
    private Map<String, DynamicObject> queryDataFromDb(List<Map<String, Object>> headFieldList) {
        // 判读是否包含实发任职类别
        Optional optional = headFieldList.stream().filter(val -> "apositiontype".equals(val.get("number"))).findAny();
        // typeMap stays null when the caller already asked for apositiontype, and in that case the
        // field is kept in the header.
        Map<String, Object> typeMap = null;
        if (!optional.isPresent()) {
            // 不包含添加到头部
            typeMap = new HashMap(2);
            typeMap.put("number", "apositiontype");
            typeMap.put("source", "hrpi_empposorgrel");
            // The caller's own list is changed in place so that the query also reads the
            // assignment type.
            headFieldList.add(typeMap);
        }
        // 查询db
        Map<String, DynamicObject> dbData = FileHeadHelper.queryDataFromDb(headFieldList, this.getView().getFormShowParameter());
        // All three position fields are dropped unless the assignment type keeps one of them. For
        // example, apositiontype "1" keeps position and drops stdposition and job; an injected
        // apositiontype is dropped as well.
        Set<String> delKeys = new HashSet<String>(){{
            add("stdposition");
            add("position");
            add("job");
        }};
        if(null != typeMap) {
            delKeys.add("apositiontype");
        }
        // When no assignment row is found, none of the three position fields survive.
        DynamicObject empposorgrelDy = dbData.get("hrpi_empposorgrel");
        if(null != empposorgrelDy) {
            // 实发的任职面类型
            String apositonType = empposorgrelDy.getString("apositiontype");
            if("0".equals(apositonType)) {
                // 标准职位
                delKeys.remove("stdposition");
            } else if ("1".equals(apositonType)) {
                // 岗位
                delKeys.remove("position");
            } else if ("2".equals(apositonType)) {
                // 职务
                delKeys.remove("job");
            }
        }
        // 删除待移除的字段
        headFieldList.removeIf(val -> delKeys.contains(val.get("number")));
        // The list given by beforeBindData has already been trimmed, so the drawing loop sees only
        // the kept fields.
        return dbData;
    }

    //对来自于PC我的档案界面的特殊处理
    private void dealWHenOpenFromPCFile(List<Map<String, Object>> headInfoList) {
        // Runs only when the parent view is the "my file" entity; other parents keep the picture
        // state set earlier.
        String entityId = this.getView().getParentView().getEntityId();
        if (!"hspm_myermanfile".equals(entityId)) {
            return;
        }
        if (headInfoList != null && headInfoList.size() > 0) {
            // The headsculpture descriptor carries the isedit and isaudit flags; without it
            // nothing more happens.
            Map<String, Object> objectMap = headInfoList.stream().filter(arg -> "headsculpture".equals(arg.get("number"))).findFirst().orElse(null);
            if (objectMap == null) {
                return;
            }
            // 判断是否执行过流程，
            Boolean isEdit = (Boolean) objectMap.get("isedit");
            Boolean isAudit = (Boolean) objectMap.get("isaudit");
            // Cached as text so that propertyChanged can later choose between the pending-audit
            // cache and an immediate save.
            this.getPageCache().put("isaudit", isAudit.toString());
            this.getPageCache().put("isedit", isEdit.toString());
            if (isEdit) {
                this.getView().setEnable(true, "headsculpture");
            }

            if (isAudit) {
                // In audit mode, a picture that is already pending is restored from the home page
                // cache under "0000-entrycache", a JSON list of change records.
                Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
                String entrycache = PageCacheUtils.getHomePageCache(this.getView()).get("0000-entrycache");
                List<HashMap<String, Object>> collection = new ArrayList<>();
                if (HRStringUtils.isNotEmpty(entrycache)) {
                    collection = SerializationUtils.fromJsonString(entrycache, List.class);
                }
                // A record matches only when dataid equals the person id, fieldname is
                // headsculpture and entityName is hrpi_person.
                Optional<HashMap<String, Object>> first = collection.stream().filter(map -> map.get("dataid").equals(personId) && map.get("fieldname").equals("headsculpture") && map.get("entityName").equals("hrpi_person")).findFirst();
                if (!first.isPresent()) {
                    return;
                }
                String newValue = (String) first.get().get("newvalue");
                // The default image is stored as null so that the picture field shows empty rather
                // than the placeholder.
                if (HEADS_CULPTURE_DEFAULT.equals(newValue)) {
                    newValue = null;
                }
                // The value is set inside init mode so that restoring a pending value is not
                // processed as a fresh edit.
                getModel().beginInit();
                getModel().setValue("headsculpture", newValue);
                getModel().endInit();
                // The workflow bill still in process for the person decides locking and any
                // rejection note; with no such bill the method ends here.
                DynamicObject bill = ApprovalHelper.getInProcessWorkFlowBill(personId);
                if (bill == null) {
                    return;
                }
                // Any bill status other than "G" locks the picture; "G" leaves the enabled state
                // unchanged.
                if (!"G".equals(bill.getString("billstatus"))) {
                    this.getView().setEnable(Boolean.FALSE, "headsculpture");
                }
                if (bill == null) {
                    return;
                }
                // Only entries with firstgroupnum "0000" belong to this group, and an empty reason
                // is replaced by a default text.
                DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : entryentity) {
                    String targetkey = String.valueOf(object.get("firstgroupnum"));
                    if (targetkey.equals("0000")) {
                        String reason = HRStringUtils.isNotEmpty(object.getString("reason")) ? object.getString("reason") : ResManager.loadKDString("未填写不通过理由", "AbstractMobileFormDrawEdit_3", "hr-hspm-formplugin");
                        // For bill status "G" with a true status flag, the reason is placed in the
                        // notpassvector hover tip and that control is shown.
                        if ("G".equals(bill.getString("billstatus")) && object.getBoolean("status")) {
                            String tips = ResManager.loadKDString("%s。若需重新修改，可删除头像后重新上传，再点击“提交审核”按钮等待审核结果。", "HeadDrawPlugin_8", "hr-hspm-formplugin");
                            setTips("notpassvector", String.format(tips, reason));
                            this.getView().setVisible(Boolean.TRUE, "notpassvector");
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断是否为服务端，员工信息传递过来的参数是档案ID
     *
     * @return
     */
    private boolean isEmployee() {
        // True only when a parent view exists and it is the "my file" entity; this picks the query
        // path and keeps superiors from being loaded.
        return Objects.nonNull(this.getView().getParentView()) && "hspm_myermanfile".equals(
                this.getView().getParentView().getEntityId());
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The click opens the full list, and the two tips listeners let hovering over the superior
        // or first head image report its key.
        this.addClickListeners(new String[]{"moredepleader"});
        Image superImg = (Image) this.getControl("superimg");
        superImg.addTipsListener(this);
        Image depImg = (Image) this.getControl("depimg1");
        depImg.addTipsListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(key, "moredepleader")) {
            this.openForm();
        }
    }

    private void openForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hspm_moresuper");
        // Passes the JSON lists cached by setSuperAndDepCharge; when nothing was cached, both
        // parameters are null.
        formShowParameter.setCustomParam("depleader", this.getPageCache().get("depleader"));
        formShowParameter.setCustomParam("supers", this.getPageCache().get("supers"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Runs after beforeBindData, so "showsuper" is already cached when handleDir drew a
        // superior; when it is empty, supername is made visible here.
        String showSuper = getView().getPageCache().get("showsuper");
        if (HRStringUtils.isEmpty(showSuper)) {
            this.getView().setVisible(Boolean.TRUE, "supername");
        }
    }

    private void setSuperAndDepCharge(boolean hasDepName) {
        // Each id comes from the custom parameters, and only erfileid is used to load the relation
        // data.
        Long depId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("depemp"));
        Long person = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        Long adminOrgId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("adminorgid"));
        Long fileId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("erfileid"));
        logger.info(MessageFormat.format("setSuperAndDepCharge-->{0}-->{1}", depId, person, adminOrgId));
        boolean isEmployee = isEmployee();
        // 直接上级
        List<Map<String, Object>> superList = null;
        // 主要负责人
        List<Map<String, Object>> depChargeInfoList = null;
        // Relation data is loaded for non-employee views always, and for employee views only when
        // depname is in the header; superiors are taken only for non-employee views.
        if (!isEmployee || hasDepName) {
            FileRelationModel fileRelationModel = FileHeadHelper.getFileRelationInfo(fileId);
            if (fileRelationModel != null) {
                // 没有员工直接上级模块 不用赋值
                if (!isEmployee) {
                    // 获取上级
                    superList = fileRelationModel.getSuperList();
                }
                // 获取主要负责人，集合可能为空
                depChargeInfoList = fileRelationModel.getDepChargeInfoList();
            }
        }

        // Cached only when non-empty, for openForm to pass on to the "more" dialog.
        if (superList != null && superList.size() > 0) {
            this.getPageCache().put("supers", SerializationUtils.toJsonString(superList));
        }

        logger.info("depChargeInfoList=={}",depChargeInfoList);

        if (depChargeInfoList != null && depChargeInfoList.size() > 0) {
            this.getPageCache().put("depleader", SerializationUtils.toJsonString(depChargeInfoList));
        }

        // The "more" area starts hidden and is shown when either list has more than one entry. For
        // example, one superior and two heads shows it, while one of each keeps it hidden.
        this.getView().setVisible(Boolean.FALSE, "moreinfoflex");

        // > 1个才显示 更多
        if ((superList != null && superList.size() > 1) || depChargeInfoList != null && depChargeInfoList.size() > 1) {
            this.getView().setVisible(Boolean.TRUE, "moreinfoflex");
        }

        handleDir(superList);
        // A null or empty heads list hides the whole head area; otherwise the first head supplies
        // the hover tip on depimg1.
        if (depChargeInfoList == null || depChargeInfoList.size() == 0) {
            // 为空不显示
            this.getView().setVisible(Boolean.FALSE, "depchargeap");
        } else {
            // 设置主要负责人tips数据
            setTipsConent("depimg1", depChargeInfoList.get(0));
            // idx numbers the slot pairs depimg1/depname1 and depimg2/depname2, so at most two
            // heads are drawn.
            int idx = 1;
            boolean supEmpty = false;
            logger.info(MessageFormat.format("mainCharge-->{0}", depChargeInfoList.toString()));
            // When a third head is reached, the method returns at once and skips the remaining
            // visibility steps. For example, with three heads only slots 1 and 2 are filled.
            for (Map<String, Object> demMap : depChargeInfoList) {
                String nameText = (String) demMap.get("name");
                if (idx > 2) {
                    return;
                }
                Image image = (Image) this.getControl("depimg" + idx);
                Label label = (Label) this.getControl("depname" + idx);
                // An empty picture path falls back to the default image; otherwise the stored path
                // is turned into a full URL.
                String headPic = (String) demMap.get("headsculpture");
                if (HRStringUtils.isEmpty(headPic)) {
                    headPic = HEADS_CULPTURE_DEFAULT;
                } else {
                    headPic = HRImageUrlUtil.getImageFullUrl(headPic);
                }
                image.setUrl(headPic);
                label.setText(nameText);
                idx++;
                supEmpty = true;
            }

            if (!supEmpty){
                this.getView().setVisible(Boolean.FALSE, "depchargeap");
            }
            // idx equal to 2 means exactly one head was drawn, so the second slot pair is hidden.
            if (idx == 2) {
                // 只有一个主要负责人
                this.getView().setVisible(Boolean.FALSE, "depname2", "depimg2");
            }
        }
        // The whole message area is hidden only when there are neither superiors nor department
        // heads.
        if (CollectionUtils.isEmpty(superList) && CollectionUtils.isEmpty(depChargeInfoList)){
            this.getView().setVisible(Boolean.FALSE, "messageap");
        }

    }

    /**
     * Builds a hover tip for the given image key from a superior or head map. The title is "name
     * number", and the content gives the department, the position category with its value, and the
     * post type, each shown as "-" when missing.
     */
    private String setTipsConent(String controlKey, Map<String, Object> data) {
        Object depId = data.get("depemp");
        String apositionType = "";
        String apositionTypeValue = "";
        String postype = "";
        // 获取实发对应信息  depemp hrpi_empposorg 查询，主要负责人,有可能为空
        if (depId != null) {
            // Reads the current version of the assignment with initstatus "2" for the map's depemp
            // id; without a depemp id, only the map's own values are used.
            QFilter qFilter = new QFilter("depemp", "=", Long.valueOf(depId.toString()));
            qFilter.and("iscurrentversion", "=", Boolean.TRUE);
            qFilter.and("initstatus", "=", "2");
            DynamicObject dynamicObject = EMPPOSORGREL_HELPER.queryOne("apositiontype,job,position,stdposition,postype", qFilter);
            // 职位类型，任职类别，职务 ，岗位，标准职位
            if (dynamicObject != null) {
                String type = dynamicObject.getString("apositiontype");
                if (HRStringUtils.isNotEmpty(type)) {
                    // 获取类型 name
                    ComboItem item = ComboItemUtil.findByVaue("hrpi_empposorgrel", "apositiontype", type);
                    if (item != null) {
                        apositionType = item.getCaption().getLocaleValue();
                        // Uses the same type codes as queryDataFromDb: "0" reads stdposition, "1"
                        // reads position and "2" reads job, and the combo caption becomes the line
                        // label.
                        if ("0".equals(item.getValue())) {
                            apositionTypeValue = getLocaleValue(dynamicObject, "stdposition");
                        } else if ("1".equals(item.getValue())) {
                            apositionTypeValue = getLocaleValue(dynamicObject, "position");
                        } else if ("2".equals(item.getValue())) {
                            apositionTypeValue = getLocaleValue(dynamicObject, "job");
                        }
                    }
                }
                // The post type from the database is used only when the map itself has no postype
                // value.
                postype = getLocaleValue(dynamicObject, "postype");
            }
        }
        ImageAp imageAp = new ImageAp();
        imageAp.setKey(controlKey);
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        StringBuilder titleSb = new StringBuilder();
        // For example, name "A" and number "001" give the title "A  001"; with neither present, no
        // title is set.
        if (data.get("name") != null) {
            titleSb.append(data.get("name").toString()).append("  ");
        }
        if (data.get("number") != null) {
            titleSb.append(data.get("number").toString());
        }
        if (titleSb.length() > 0) {
            ctlTips.setTitle(new LocaleString(titleSb.toString()));
        }
        StringBuilder contentSb = new StringBuilder();
        contentSb.append(ResManager.loadKDString("部门：", "HeadDrawPlugin_9", "hr-hspm-formplugin"));
        // Missing or blank department names print as "-".
        if (data.get("adminorg.name") != null && HRStringUtils.isNotEmpty(data.get("adminorg.name").toString())) {
            contentSb.append(data.get("adminorg.name").toString());
        } else {
            contentSb.append("-");
        }
        // 任职类别
        if (HRStringUtils.isNotEmpty(apositionType)) {
            contentSb.append("\r\n").append(apositionType).append("：").append(apositionTypeValue);
        }
        // 任职类型
        contentSb.append("\r\n").append(ResManager.loadKDString("任职类型：", "HeadDrawPlugin_10", "hr-hspm-formplugin"));
        // The map's postype is preferred, then the database value, then "-".
        if (data.get("postype") != null && HRStringUtils.isNotEmpty(data.get("postype").toString())) {
            contentSb.append(data.get("postype").toString());
        } else if (HRStringUtils.isNotEmpty(postype)) {
            contentSb.append(postype);
        } else {
            contentSb.append("-");
        }
        ctlTips.setContent(new LocaleString(contentSb.toString()));
        ctlTips.setShowIcon(false);
        ctlTips.setTriggerType("hover");
        imageAp.setCtlTips(ctlTips);
        // Replaces the control's metadata so that the new tip takes effect on the client.
        this.getView().updateControlMetadata(controlKey, imageAp.createControl());
        return SerializationUtils.toJsonString(data);
    }

    /**
     * Returns the localized name of the referenced object. When the locale value is null it falls
     * back to the plain name, and when the reference or its locale string is missing it returns an
     * empty string.
     */
    private String getLocaleValue(DynamicObject dynamicObject, String field) {
        DynamicObject dy = dynamicObject.getDynamicObject(field);
        if (dy != null) {
            ILocaleString localeString = dy.getLocaleString("name");
            if (localeString != null) {
                String localeValue = localeString.getLocaleValue();
                if (localeValue == null) {
                    return dy.getString("name");
                }
                return localeValue;
            }
        }
        return "";
    }

    private void handleDir(List<Map<String, Object>> superList) {
        // With no superiors, the superior area is hidden and nothing else is drawn.
        if (superList == null || superList.size() == 0) {
            this.getView().setVisible(Boolean.FALSE, "superap");
            return;
        }
        // 设置tips数据
        setTipsConent("superimg", superList.get(0));
        boolean supEmpty = false;
        // Only the first superior is drawn: supEmpty becomes true after the first pass, and the
        // second pass breaks out of the loop.
        for (Map<String, Object> supMap : superList) {
            String nameText = (String) supMap.get("name");
            if (supEmpty) {
                break;
            }
            Image image = (Image) this.getControl("superimg");
            String headPic = (String) supMap.get("headsculpture");
            if (HRStringUtils.isEmpty(headPic)) {
                headPic = HEADS_CULPTURE_DEFAULT;
            } else {
                headPic = HRImageUrlUtil.getImageFullUrl(headPic);
            }
            image.setUrl(headPic);
            Label label = (Label) this.getControl("supername");
            label.setText(nameText);
            supEmpty = true;
            // Marks that a superior was drawn, and afterBindData reads this mark.
            this.getView().getPageCache().put("showsuper", "showsuper");
        }

        if (!supEmpty) {
            this.getView().setVisible(Boolean.FALSE, "superap");
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "supername");
    }

    private void setErFileType() {
        // Shows the file type text only when it is given and lblfiletype is a Label.
        String erFileType = (String) this.getView().getFormShowParameter().getCustomParam("filetype");
        if (HRStringUtils.isNotEmpty(erFileType)) {
            if (this.getControl("lblfiletype") instanceof Label) {
                Label type = (Label) this.getControl("lblfiletype");
                type.setText(erFileType);
            }
        }
    }

    /**
     * Slot counters start at 1 and hold the next free index for each slot kind. They must not be
     * reset between handleField calls and setRedundantLabelInvisible, which begins hiding from
     * these values.
     */
    private int oneRowIndex = 1;
    private static final String ONEROW_PREX = "onerowtag";
    private int twoRowIndex = 1;
    private static final String TWOROW_PREX = "twotag";
    private final static String TWO_TAG_CONTEX = "twotagcontext";
    private int vectorApRowIndex = 1;
    private static final String VECTORAP_PREX = "vectorap";
    private static final String VECTORAP_LABEL_PREX = "vectoraplab";
    /**
     * Placeholder picture path; wherever it appears as a value it is treated as having no picture.
     */
    private static final String HEADS_CULPTURE_DEFAULT = "/images/pc/emotion/default_person_82_82.png";

    private void setRedundantLabelInvisible() {
        // Hides each unused tag slot from the first free index until no Label control with the
        // next key exists.
        while (this.getControl(ONEROW_PREX + oneRowIndex) instanceof Label) {
            this.getView().setVisible(Boolean.FALSE, ONEROW_PREX + oneRowIndex);
            oneRowIndex++;
        }

        // A count still at 1 means no row was filled, so the whole tworowflex container is hidden
        // instead of each slot.
        if (twoRowIndex == 1) {
            this.getView().setVisible(Boolean.FALSE, "tworowflex");
        } else {
            while (this.getControl(TWOROW_PREX + twoRowIndex) instanceof Label) {
                this.getView().setVisible(Boolean.FALSE, TWOROW_PREX + twoRowIndex, TWO_TAG_CONTEX + twoRowIndex);
                twoRowIndex++;
            }
        }

        // Hides each icon slot and its label together, from the first unused index.
        while (this.getControl(VECTORAP_LABEL_PREX + vectorApRowIndex) instanceof Label) {
            this.getView().setVisible(Boolean.FALSE, VECTORAP_LABEL_PREX + vectorApRowIndex,
                    VECTORAP_PREX + vectorApRowIndex);
            vectorApRowIndex++;
        }
    }

    private void handleField(Map<String, Object> field) {
        // Only Boolean.TRUE counts as configurable; a missing or false flag sends the field down
        // the fixed-control path.
        if (Boolean.TRUE.equals(field.get("configurable"))) { // 是否可配置
            handleConfigurableField(field);
        } else {
            handleNotConfigurableField(field);
        }
    }

    private void handleConfigurableField(Map<String, Object> field) {
        String number = (String) field.get("number");
        // Tag fields go into onerowtag slots, and other fields go into icon slots or two-row
        // slots.
        Boolean isTag = (Boolean) field.get("istagshow");
        if (isTag) {
            String key = ONEROW_PREX + oneRowIndex;
            if (this.getControl(key) instanceof Label) {
                Label label = (Label) this.getControl(key);
                String value = getData(data, field);
                if (HRStringUtils.isNotEmpty(value)) {
                    // The service length is wrapped in a localized prefix and year unit, so "3.5"
                    // becomes prefix + "3.5" + unit.
                    if ("servicelength".equals(number)) {
                        String serviceLength = ResManager.loadKDString("司龄", "HeadDrawPlugin_2", "hr-hspm-formplugin");
                        String year = ResManager.loadKDString("年", "HeadDrawPlugin_3", "hr-hspm-formplugin");
                        value = serviceLength + value + year;
                    }
                    label.setText(value);
                    this.getView().setVisible(Boolean.TRUE, key);
                    oneRowIndex++;
                    if (isTag) {
                        // Applies the bordered tag style. Only a purely numeric text gets the
                        // larger font, so a wrapped service length does not get it.
                        tagging(label, NumberUtils.isCreatable(value));
                    }
                }
            }
        } else { // 非标签
            String fontClass;
            // An icon slot needs both a Vector and a Label control at the same index, and its
            // hover tip shows the field name.
            if (Objects.nonNull(fontClass = VECTORAP_FIELD.get(number))) {
                String key = VECTORAP_PREX + vectorApRowIndex;
                String labKey = VECTORAP_LABEL_PREX + vectorApRowIndex;
                if (this.getControl(key) instanceof Vector && this.getControl(labKey) instanceof Label) {
                    String value = getData(data, field);
                    if (HRStringUtils.isNotEmpty(value)) {
                        Vector vector = (Vector) this.getControl(key);
                        vector.setFontClass(fontClass);
                        Label label = (Label) this.getControl(labKey);
                        label.setText(value);
                        setTips(key, (String) field.get("name"));
                        vectorApRowIndex++;
                    }
                }
            } else {
                // Other fields fill a twotag slot, and the counter moves only when both the value
                // and the name are non-empty.
                String key = TWOROW_PREX + twoRowIndex;
                if (this.getControl(key) instanceof Label) {
                    Label label = (Label) this.getControl(key);
                    String value = getData(data, field);
                    String name = (String) field.get("name");
                    if (HRStringUtils.isNotEmpty(value) && HRStringUtils.isNotEmpty(name)) {
                        // When a matching twotagcontext label exists, the name and the value go
                        // into separate labels; otherwise one label shows "name : value".
                        if (this.getControl(TWO_TAG_CONTEX + twoRowIndex) instanceof Label) {
                            label.setText(name + " : ");
                            Label contextLabel = (Label) this.getControl(TWO_TAG_CONTEX + twoRowIndex);
                            contextLabel.setText(value);
                        } else {
                            label.setText(name + " : " + value);
                        }
                        twoRowIndex++;
                    }
                }
            }
        }
    }

    private String getData(Map<String, DynamicObject> data, Map<String, Object> headField) {
        // 做预览
        if ("preview".equals(this.getView().getFormShowParameter().getCustomParam("preview"))) {
            String number = (String) headField.get("number");
            if ("headsculpture".equals(number)) {
                return null;
            } else if ("servicelength".equals(number)) {
                return "0.5";
            } else {
                return (String) headField.get("name");
            }
        }
        return FileHeadHelper.getData(data, headField);
    }

    /**
     * Restyles a tag label with a 10px radius, a grey 1px border on all sides and 5px side
     * padding; numeric tags also get font size 14.
     */
    private void tagging(Label label, boolean isNumber) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(label.getKey());
        labelAp.setRadius("10px");
        Border border = new Border();
        border.setBottom("#666666 solid 1px");
        border.setTop("#666666 solid 1px");
        border.setLeft("#666666 solid 1px");
        border.setRight("#666666 solid 1px");
        Style style = new Style();
        style.setBorder(border);
        labelAp.setStyle(style);
        Padding padding = new Padding();
        padding.setLeft("5px");
        padding.setRight("5px");
        style.setPadding(padding);
        if (isNumber) {
            labelAp.setFontSize(14); // 数值标签大一点
        }
        this.getView().updateControlMetadata(label.getKey(), labelAp.createControl());
    }

    private void handleNotConfigurableField(Map<String, Object> field) {
        String number = (String) field.get("number");
        // Fixed fields are drawn into the control whose key equals the field number.
        Control control = this.getControl(number);
        String value = getData(data, field);
        String fontClass;
        // Icon fields are checked first. After an icon slot is filled, control falls through to
        // the end, which hides any control keyed by the field number.
        if (Objects.nonNull(fontClass = VECTORAP_FIELD.get(number))) {
            String key = VECTORAP_PREX + vectorApRowIndex;
            String labKey = VECTORAP_LABEL_PREX + vectorApRowIndex;
            if (this.getControl(key) instanceof Vector && this.getControl(labKey) instanceof Label) {
                if (HRStringUtils.isNotEmpty(value)) {
                    Vector vector = (Vector) this.getControl(key);
                    vector.setFontClass(fontClass);
                    Label label = (Label) this.getControl(labKey);
                    label.setText(value);
                    setTips(key, (String) field.get("name"));
                    vectorApRowIndex++;
                }
            }
        } else if (control instanceof Label) {
            Label label = (Label) this.getControl(number);
            if (value != null && value.trim().length() > 0) {
                // The business status value has the form "code:text". For example, "-1:text" shows
                // "text" and styles with "-1"; a value without a colon is shown whole and also
                // used as the code.
                if ("businessstatus".equals(number)) {
                    String[] values = value.split(":");
                    if (values.length > 1) {
                        label.setText(values[1]);
                    } else {
                        label.setText(values[0]);
                    }
                    businessStatusStyle(values[0]);
                } else {
                    label.setText(value);
                }
                return;
            }
        } else if (control instanceof Image) {
            // An image with an empty value keeps its current URL and stays visible, because the
            // branch returns before the hiding step.
            Image image = (Image) this.getControl(number);
            if (HRStringUtils.isNotEmpty(value)) {
                image.setUrl(HRImageUrlUtil.getImageFullUrl(value));
            }
            return;
        } else if (control instanceof PictureEdit) { // 头像无值，清空
            // The default picture is stored as null. The bound value is cached as "oldheadpic" and
            // later becomes the old value in a pending-audit record.
            if (HEADS_CULPTURE_DEFAULT.equals(value)) {
                value = null;
            }
            this.getModel().setValue(number, value);
            this.getPageCache().put("oldheadpic", value);
            return;
        }
        // Reached by icon fields, Labels with blank values and controls of any other type.
        this.getView().setVisible(Boolean.FALSE, number);
    }

    /**
     * Replaces the control's metadata with a text tip shown on hover; it is used for the icon
     * slots and for the notpassvector rejection note.
     */
    private void setTips(String key, String content) {
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(key);
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        ctlTips.setContent(new LocaleString(content));
        ctlTips.setShowIcon(false);
        ctlTips.setTriggerType("hover");
        vectorAp.setCtlTips(ctlTips);
        this.getView().updateControlMetadata(key, vectorAp.createControl());
    }

    private void businessStatusStyle(String value) {
        // Only code "-1" gets the grey border, grey text and light background; every other code
        // keeps the default look.
        if ("-1".equals(value)) {
            LabelAp labelAp = new LabelAp();
            labelAp.setKey("businessstatus");
            Border border = new Border();
            border.setBottom("#CCCCCC solid 1px");
            border.setTop("#CCCCCC solid 1px");
            border.setLeft("#CCCCCC solid 1px");
            border.setRight("#CCCCCC solid 1px");
            Style style = new Style();
            style.setBorder(border);
            labelAp.setStyle(style);
            labelAp.setForeColor("#666666 ");
            labelAp.setBackColor("#F5F5F5");
            this.getView().updateControlMetadata("businessstatus", labelAp.createControl());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only changes to the head picture are handled; all other properties are ignored here.
        if ("headsculpture".equals(name)) {
            // 识别失败后清空头像引起的变更不予处理
            String headsculpturesuccess = getPageCache().get("headsculpture");
            // ocrValidPass writes "false" before it clears the picture. The change raised by that
            // clearing arrives here and is dropped, and the flag is removed.
            if(headsculpturesuccess != null && !Boolean .parseBoolean(headsculpturesuccess)){
                getPageCache().remove("headsculpture");
                return;
            }
            Object personObj = this.getView().getFormShowParameter().getCustomParam("person");
            Object oldValue = args.getChangeSet()[0].getOldValue();
            Object newValue = args.getChangeSet()[0].getNewValue();

            // A failed check has already cleared the picture and shown an error, so nothing is
            // saved.
            if(!ocrValidPass(newValue)) {
                return;
            }

            String isAudit = this.getPageCache().get("isaudit");
            Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
            // When the picture flow is under audit ("isaudit" is "true"), the change goes to the
            // pending cache instead of being saved.
            if (Boolean.parseBoolean(isAudit)){
                dealHeadPicCache(oldValue, newValue,personId);
                return;
            }
            this.getPageCache().remove("headsculpture");
            // A cleared picture is replaced by an avatar generated from the person's name, so the
            // saved value is not left empty.
            if (newValue == null) {
                DynamicObject person = helper.queryOne("name", personId);
                String personName = person.getString("name");
                //如果为空则恢复默认头像
                newValue = BusinessUtils.createAvatar(personName);
            }
            // The person parameter is passed as text together with the new picture value.
            AttacheHandlerService.getInstance().saveHeadsCulpture(personObj.toString(),newValue);
        }
    }

    private boolean ocrValidPass(Object newValue) {
        // Returns true without a check when OCR is off, the license group check fails, or the new
        // value is empty or the default image. Otherwise it shows a loading mask on the parent
        // view and asks the OCR service to detect faces.
        String errMsg = ResManager.loadKDString("人脸识别失败，无法修改头像。", "HeadDrawPlugin_0", "hr-hspm-formplugin");

        try {
            if(!HpfsParamUtil.isOpenOcr() || !HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
                return true;
            }
            // 如果新头像为默认头像或为空，直接通过
            if (HEADS_CULPTURE_DEFAULT.equals(newValue) || HRStringUtils.isEmpty((String)newValue)) {
                return true;
            }

            this.getView().getParentView().showLoading(new LocaleString(ResManager.loadKDString("OCR人脸识别中，请稍候...", "HeadDrawPlugin_6", "hr-hspm-formplugin")));
            IHspmOcrService ocrService = ServiceFactory.getService(IHspmOcrService.class);
            AlgoResultData data = ocrService.detectFaceImage(newValue.toString());

            if (null != data && data.getErrorCode() == 0 && data.getData() != null) {
                // Passes only when the error code is 0, data is present and face_number is "1".
                // For example, face_number "2" shows the single-portrait error and clears the
                // picture.
                if ("1".equals(((Map) data.getData()).get("face_number").toString())) {
                    return true;
                }
                else {
                    this.getView().showErrorNotification(ResManager.loadKDString("图片必须包含单个人像。", "HeadDrawPlugin_1", "hr-hspm-formplugin"));
                    // The "false" flag is set before clearing so that propertyChanged drops the
                    // change raised by the clearing.
                    this.getPageCache().put("headsculpture", "false");
                    getModel().setValue("headsculpture", null);
                    return false;
                }
            }
            else {
                this.getView().showErrorNotification(errMsg);
                this.getPageCache().put("headsculpture", "false");
                getModel().setValue("headsculpture", null);
                return false;
            }
        } catch (Exception e) {
            // 识别出错时提示并清空头像
            logger.error(errMsg, e);
            this.getView().showErrorNotification(errMsg);
            // On an error the flag written is "false", so the guard in propertyChanged stops the
            // change raised by clearing, and that change is neither checked again nor saved.
            this.getPageCache().put("headsculpture", String.valueOf(false));
            getModel().setValue("headsculpture", null);
            return false;
        } finally {
            // Hides the loading mask on every path, including the early returns made before it was
            // shown.
            this.getView().getParentView().hideLoading();
        }
    }

    /**
     * 人员如果是在审核和审核通过状态下，改变自己的头像需要把改变记录到待审核缓存，
     * 如果新头像为空则清除缓存并同步
     * @param oldValue 原来的头像
     * @param newValue 新的头像
     */
    private void dealHeadPicCache(Object oldValue,Object newValue,Long personId) {
        // Compares the new value with the path cached at bind time under "oldpicpathcache", for
        // the handling of the picture file.
        PercreFieldUtils.setDeletePicFile(this.getView(), newValue, oldValue, "oldpicpathcache");
        String entrycache = PageCacheUtils.getHomePageCache(this.getView()).get("0000-entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
            collection = SerializationUtils.fromJsonString(entrycache, List.class);
        }
        String oldPic = this.getView().getPageCache().get("oldheadpic");
        // A null value means the upload was undone. The whole "0000-entrycache" key is removed,
        // not only the picture record, and the cache is then synced to the database.
        if (newValue == null) {
            //当newvlaue为空的时候，表示修改会原来的头像，此时需要去除hrpi_person表中缓存的头像值
            PageCacheUtils.getHomePageCache(getView()).remove("0000-entrycache");
            ApprovalHelper.updateSyncCacheToDataBase(getView());
            return;
        }
        // Adds a record for this person and field, with the bound "oldheadpic" as the old value,
        // to the pending list, and then tells the user that approval is required.
        BusinessUtils.addMapToCollect(this.getView(), personId, "headsculpture", newValue, oldPic, collection, "hrpi_person");
        this.getView().showTipNotification(ResManager.loadKDString("修改后的头像需先提交审核，审核通过后方可生效。","MobileHomeTemplatePlugin_9","hr-hspm-formplugin"));
    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        // Stores the key of the hovered image (superimg or depimg1) under the page cache key
        // "key".
        this.getPageCache().put("key", ((Image) beforeShowTipsEvent.getSource()).getKey());
    }

    /**
     * Required by TipsListener; no action is taken after a tip is shown.
     */
    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }
}
