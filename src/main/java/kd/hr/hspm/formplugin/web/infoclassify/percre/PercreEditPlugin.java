/*
 * Drives the edit form for a person's credential record. On bind and on each credential type
 * change it looks up the field set configured for that type, shows those fields, hides and clears
 * the rest, relabels the image upload areas and decides whether the attachment panel is visible.
 * Other property changes react to the chosen person, the major flag, the two card images (which
 * can trigger OCR fill), the number (uniqueness check and parsing) and the no-fixed-term flag. The
 * page cache carries state between these events: the current type's name, number and id, the
 * serialized show and ignore sets, and a snapshot of the person's default attributes that is
 * copied back into visible fields after every layout change. Attachment saving branches on whether
 * the type is in the "other" list.
 */
package kd.hr.hspm.formplugin.web.infoclassify.percre;

import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.service.ocr.HROcrValidateServiceHelper;
import kd.hr.hspm.business.domian.service.infoclassify.IPercreService;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.business.util.UniquenessCheckUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.hr.hspm.common.entity.ocr.IdCardBackResult;
import kd.hr.hspm.common.entity.ocr.IdCardFrontResult;
import kd.hr.hspm.formplugin.web.schedule.utils.PercreFieldUtils;
import kd.sdk.hr.hspm.business.helper.BasedataHelper;
import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;
import kd.sdk.hr.hspm.common.entity.InfoclassifyPercreField;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.InfoClassifyPercreFieldUtil;
import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyAttachmentEditPlugin;
import kd.hr.hspm.formplugin.web.schedule.utils.ApCreateUtils;

/**
 * @Description 个人证件编辑页插件
 */
public class PercreEditPlugin extends InfoClassifyAttachmentEditPlugin {
    /**
     * Used only to log OCR payloads and date parse failures.
     */
    private static final Log LOGGER = LogFactory.getLog(PercreEditPlugin.class);
    /**
     * Every field whose visibility depends on the credential type. Any entry missing from the
     * type's show set is hidden and may be cleared. It includes credentialstype and ismajor.
     */
    private static final Set<String> ALL_COLUMN = Collections.unmodifiableSet(
            Sets.newHashSet("credentialstype", "number", "expirationdate", "countrycode",
                    "issuingauthor", "issuedate", "isnofixedterm", "birthplace", "idcardaddress", "birthday",
                    "lastnameen", "firstnameen", "lastnamecn", "firstnamecn", "nationality", "isidentity",
                    "ismajor", "gender", "issuingplace", "folk", "faceimage", "reverseimage", "percardname"));
    /**
     * ALL_COLUMN without credentialstype and ismajor. A user-driven type change nulls all of
     * these, so the newly picked type and the major flag survive while every type-specific value
     * is wiped.
     */
    private static final Set<String> TRIGGER_CLEAN_COLUMN = Collections.unmodifiableSet(Sets.newHashSet("number",
            "expirationdate", "countrycode", "issuingauthor", "issuedate", "isnofixedterm", "birthplace",
            "idcardaddress", "birthday", "lastnameen", "firstnameen", "lastnamecn", "firstnamecn",
            "nationality", "isidentity", "gender", "issuingplace", "folk", "faceimage", "reverseimage",
            "percardname"));
    /**
     * Page cache key for the JSON map of the selected person's default name, gender, folk,
     * nationality and birthday, written on person change and read by
     * resetPercreFieldByPernontspropCache.
     */
    private static final String PERNONTSPROP_CACHE_KEY = "pernontsprop_cache";

    /**
     * Backs the record count, duplicate checks, person default lookup and attachment save/remove
     * calls below.
     */
    private final IPercreService percreService = IPercreService.getInstance();
    /**
     * 证件类型--》需要维护字段
     **/
    private final Map<Long, InfoclassifyPercreField> TYPE_FIELD_MAP = InfoClassifyPercreFieldUtil.buildFieldMap();

    /**
     * 其他证件类型，显示附件面板
     **/
    private final List<Long> TYPE_FIELD_OTHER_LIST = InfoClassifyPercreFieldUtil.buildOtherFieldList();


    /**
     * Applies the type layout with hiddenClean set to true, so only fields outside the type's set
     * are nulled and saved visible values are kept. It then resets the dirty flag so those clears
     * do not count as user edits. In edit mode it also seeds the type cache and may lock the major
     * flag.
     */
    @Override
    public void afterBindData(EventObject event) {
        DynamicObject credentialstypeDy = (DynamicObject) this.getModel().getDataEntity().get("credentialstype");
        // A missing type becomes id 0. That id matches none of the type constants below and falls
        // back to DEFAULT_SHOW unless the map holds key 0.
        long credentialstypeId = !HRObjectUtils.isEmpty(credentialstypeDy) ? credentialstypeDy.getLong("id") : 0L;
        Set<String> igSet = new HashSet<>(16);
        this.setVisibleByType(credentialstypeId, igSet, true);

        // The final true marks this as the initial sync of expirationdate with isnofixedterm. The
        // change handler passes false.
        BusinessUtils.dateChangedAfterSelected(this.getView(), "isnofixedterm", "expirationdate", true);
        this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));
        // 清除修改标识
        this.getModel().setDataChanged(false);

        // The cast assumes this plugin is always hosted in a bill view.
        BillView view = (BillView) this.getView();
        if (view.getStatus() == OperationStatus.EDIT) {
            //编辑模式下，“证件有效期提示”设置不可见
            this.getView().setVisible(Boolean.FALSE, "percretips");

            if (!HRObjectUtils.isEmpty(credentialstypeDy)) {
                // Cached so later events can use them. propertyChanged compares the number to
                // detect a real type switch, and the ismajor tip shows the name.
                getView().getPageCache().put("credentialsTypeName", credentialstypeDy.getString("name"));
                getView().getPageCache().put("credentialsTypeNumber", credentialstypeDy.getString("number"));
                this.getView().getPageCache().put("credentialsTypeId", String.valueOf(credentialstypeDy.getLong("id")));
            }

            DynamicObject dataEntity = this.getModel().getDataEntity();
            Long pkId = (Long) dataEntity.getPkValue();
            long personId = dataEntity.getLong("person.id");
            // Counts this person's other credential records, excluding the current primary key.
            int count = percreService.queryOtherExistsByPersonIdAndPkId(personId, pkId);

            // 设置“是否主证件”字段只读
            boolean ismajor = dataEntity.getBoolean("ismajor");
            // With count 0 and ismajor true, the record is the person's only credential and is
            // already major, so the checkbox is locked. With count 1 or more it stays editable.
            if (count == 0 && ismajor) {
                view.setEnable(Boolean.FALSE, new String[]{"ismajor"});
            }
        }

        // The parent's bind logic runs last, after visibility, page cache and the dirty flag are
        // settled.
        super.afterBindData(event);
    }

    /**
     * 缓存附件面板数据
     */
    @Override
    protected void setAttachment() {
        // Stores the standard attachment panel's rows in the page cache as JSON. A missing control
        // or an empty list leaves any earlier cached value in place.
        AttachmentPanel attachmentpanel = getControl("attachmentpanelap_std");
        if (attachmentpanel == null) {
            return;
        }
        List<Map<String, Object>> attachmentData = attachmentpanel.getAttachmentData();
        if (!CollectionUtils.isEmpty(attachmentData)) {
            getView().getPageCache().put("attachmentpanelap_std", SerializationUtils.toJsonString(attachmentData));
        }
    }

    /**
     * 根据证件类型设置字段可见性
     *
     * @param credentialstypeId 证件类型Id
     * @param ignoreSet         收集证件类型中不显示的字段名称
     * @param hiddenClean       true时仅清空隐藏字段，否则清空可切换字段
     */
    private void setVisibleByType(long credentialstypeId, Set<String> ignoreSet, boolean hiddenClean) {
        // 获取该证件类型的动态显隐设置
        InfoclassifyPercreField percreField = TYPE_FIELD_MAP.get(credentialstypeId);

        // Types without configuration fall back to the default field set and get no image URLs.
        Set<String> showList = percreField != null
                ? percreField.getFieldSet() : InfoClassifyPercreFieldUtil.DEFAULT_SHOW;
        // Serialized show set kept in the page cache for later requests; this class does not read
        // it back.
        getPageCache().put("showlist", SerializationUtils.toJsonString(showList));
        // The attachment panel is shown only for types in the "other" list. The third argument
        // selects which fields get nulled.
        this.hiddenAndShow(showList, TYPE_FIELD_OTHER_LIST.contains(credentialstypeId), hiddenClean);
        // Refills person defaults after the clearing step, so name, gender and similar values
        // reappear in fields the type shows. It does nothing while the defaults cache is empty.
        resetPercreFieldByPernontspropCache();
        // 动态调整正反面、或者人脸面上传件的标签层
        if (HspmCommonConstants.NUMBER_1010_ID.longValue() == credentialstypeId) {
            // 中国居民身份证
            String imageName = ResManager.loadKDString("人像面", "PercreDrawPlugin_2",
                    "hr-hspm-formplugin");
            // The identity card type gets both a front and a reverse label, with both image URLs
            // taken from its configuration.
            String resImageName = ResManager.loadKDString("国徽面", "PercreDrawPlugin_3",
                    "hr-hspm-formplugin");
            showDiffBackImg(imageName, resImageName, percreField != null ? percreField.getFaceUrl() : null,
                    percreField != null ? percreField.getReverseUrl() : null);
        } else if (HspmCommonConstants.NUMBER_1020_ID.longValue() == credentialstypeId) {
            // 护照
            this.getView().setVisible(Boolean.FALSE, new String[]{"reverseimageshowlabel"});
            String passportLab = ResManager.loadKDString("个人资料页", "PercreDrawPlugin_4",
                    "hr-hspm-formplugin");
            // Single-sided types hide the reverse label. showDiffBackImg still rewrites that
            // hidden label with the default text because null is passed.
            showDiffBackImg(passportLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (HspmCommonConstants.NUMBER_1080_ID.longValue() == credentialstypeId) {
            // Same single-sided handling for the NUMBER_1080_ID type, with its own label text.
            this.getView().setVisible(Boolean.FALSE, new String[]{"reverseimageshowlabel"});
            String officerLab = ResManager.loadKDString("内容页", "PercreDrawPlugin_37",
                    "hr-hspm-formplugin");
            showDiffBackImg(officerLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (HspmCommonConstants.NUMBER_1110_ID.longValue() == credentialstypeId) {
            //驾驶证
            this.getView().setVisible(Boolean.FALSE, new String[]{"reverseimageshowlabel"});
            String driverLab = ResManager.loadKDString("驾驶证主页", "PercreDrawPlugin_38",
                    "hr-hspm-formplugin");
            showDiffBackImg(driverLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (HspmCommonConstants.NUMBER_1120_ID.longValue() == credentialstypeId
                || HspmCommonConstants.NUMBER_1130_ID.longValue() == credentialstypeId
                || HspmCommonConstants.NUMBER_1140_ID.longValue() == credentialstypeId) {
            // The three types NUMBER_1120_ID, NUMBER_1130_ID and NUMBER_1140_ID share one
            // single-sided label.
            this.getView().setVisible(Boolean.FALSE, new String[]{"reverseimageshowlabel"});
            String workPermitLab = ResManager.loadKDString("个人信息面", "PercreDrawPlugin_39",
                    "hr-hspm-formplugin");
            showDiffBackImg(workPermitLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (TYPE_FIELD_OTHER_LIST.contains(credentialstypeId)) {
            // "Other" types use the attachment panel, so both image labels are hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{"faceimageshowlabel", "reverseimageshowlabel"});
        } else if (percreField != null) {
            // A configured type with no special case gets the default front and back labels plus
            // its configured images.
            showDiffBackImg(null, null, percreField.getFaceUrl(), percreField.getReverseUrl());
        } else {
            // A type with no configuration, including id 0, hides both labels.
            this.getView().setVisible(Boolean.FALSE, new String[]{"faceimageshowlabel", "reverseimageshowlabel"});
        }
        // 记录证件类型中没有的字段
        ignoreSet.addAll(ALL_COLUMN.stream().filter(item -> !showList.contains(item)).collect(Collectors.toSet()));

        // Re-renders the credential field group so the visibility changes and nulled values take
        // effect on the client.
        this.getView().updateView("fs_percreinfo");
    }

    /**
     * 显示证件类型配置的字段，隐藏其余字段
     *
     * @param showList      需要显示的字段集合
     * @param hiddenClean   true时仅清空隐藏字段，否则清空可切换字段
     * @param showAttachment 是否显示附件
     */
    private void hiddenAndShow(Set<String> showList, boolean showAttachment, boolean hiddenClean) {
        // 需要显示的列设置为显示
        this.getView().setVisible(Boolean.TRUE, showList.toArray(new String[0]));
        // 需要隐藏的列数组
        String[] hiddenArr = ALL_COLUMN.stream()
                .filter(column -> !showList.contains(column))
                .toArray(String[]::new);

        // 设置附件面板可见性
        visibleAttachment(showAttachment, "attachmentpanelap_std");
        // 证件类型中没有的字段设置为隐藏
        this.getView().setVisible(Boolean.FALSE, hiddenArr);
        // 清空字段的属性值
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Bind passes true, so only hidden fields are nulled. A type change passes false, which
        // nulls every switchable field whether visible or not. For example, a number typed under
        // one type does not carry over to the next.
        if (hiddenClean) {
            for (String propName : hiddenArr) {
                dataEntity.set(propName, null);
            }
        } else {
            for (String propName : TRIGGER_CLEAN_COLUMN) {
                dataEntity.set(propName, null);
            }
        }
        // A major flag that is null or reads "0" is written back as null after the clearing above.
        Object value = getModel().getValue("ismajor");
        if (value == null || HRStringUtils.equals("0", value.toString())) {
            getModel().setValue("ismajor", null);
        }
    }

    /**
     * Sends a raw "setVisible" client action with the control keys and an empty policy, instead of
     * going through view.setVisible.
     */
    private void visibleAttachment(Boolean visible, String... ctlKeys) {
        Map<String, Object> visableMap = new HashMap<>(16);
        visableMap.put("policy", "");
        visableMap.put("visible", visible);
        visableMap.put("keys", ctlKeys);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("setVisible", visableMap);
    }

    /**
     * 动态调整正反面、或者人脸面上传件的标签层
     *
     * @param imgLab    正面显示标签
     * @param resImgLab 反面显示标签
     * @param imgUrl    正面显示图片
     * @param resImgUrl 反面显示图片
     */
    private void showDiffBackImg(String imgLab, String resImgLab, String imgUrl, String resImgUrl) {
        if (HRStringUtils.isEmpty(imgLab)) {
            imgLab = ResManager.loadKDString("证件正面", "PercreDrawPlugin_5",
                    "hr-hspm-formplugin");
        }
        // The label control is rebuilt from metadata on every call, so the text always reflects
        // the latest type.
        LabelAp labelAp = ApCreateUtils.createLabelAp("faceimageshowlabel", imgLab);
        this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());

        if (HRStringUtils.isEmpty(resImgLab)) {
            resImgLab = ResManager.loadKDString("证件反面", "PercreDrawPlugin_6",
                    "hr-hspm-formplugin");
        }
        LabelAp resLabelAp = ApCreateUtils.createLabelAp("reverseimageshowlabel", resImgLab);
        this.getView().updateControlMetadata(resLabelAp.getKey(), resLabelAp.createControl());

        // The image URL is sent as control metadata, under "dik" inside an "item" map. An empty
        // URL sends nothing, so the control keeps its previous picture.
        if (HRStringUtils.isNotEmpty(imgUrl)) {
            Map<String, Object> map = new HashMap<>(16);
            Map<String, Object> item = new HashMap<>(16);
            map.put("dik", imgUrl);
            item.put("item", map);
            this.getView().updateControlMetadata("faceimage", item);
        }
        if (HRStringUtils.isNotEmpty(resImgUrl)) {
            Map<String, Object> map = new HashMap<>(16);
            Map<String, Object> item = new HashMap<>(16);
            map.put("dik", resImgUrl);
            item.put("item", map);
            this.getView().updateControlMetadata("reverseimage", item);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Parent handling runs before the type-specific reactions below.
        super.propertyChanged(args);

        String key = args.getProperty().getName();
        // Only the first change row is read, which assumes a single-row field change.
        Object newValue = args.getChangeSet()[0].getNewValue();
        // Read before the switch, so in the credentialstype case it still holds the previous
        // type's number.
        String cacheTypeNumber = this.getView().getPageCache().get("credentialsTypeNumber");
        if (HRStringUtils.equals("credentialstype", key)) {
            // 证件类型修改：隐藏值“证件有效期提示”，显示正反面、或者人脸面上传件的标签层
            this.getView().setVisible(Boolean.FALSE, "percretips");
            // Restores both image labels after a type change; setVisibleByType may hide them again
            // below.
            this.getView().setVisible(Boolean.TRUE, "reverseimageshowlabel", "faceimageshowlabel");
        }
        switch (key) {
            case "person": {
                DynamicObject personNewDy = (DynamicObject) newValue;
                //人员为空，结束处理
                if (personNewDy == null) {
                    // Returns rather than breaks, ending all handling for a cleared person.
                    return;
                }
                //根据人员id获取人员基本信息
                long personid = personNewDy.getLong("id");
                DynamicObject pernontspropDy = percreService.getPernontspropInfoByPersonId(personid);
                // The old snapshot is dropped before checking the new person. A person without
                // defaults therefore never inherits the previous person's values.
                getPageCache().remove(PERNONTSPROP_CACHE_KEY);
                if (HRObjectUtils.isEmpty(pernontspropDy)) {
                    //默认属性不存在，提示信息
                    getView().showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("%s的默认属性不存在，请手动填写默认属性。",
                                    "PercreEditPlugin_0",
                                    "hr-hspm-formplugin"), personNewDy.getString("name")));
                } else {
                    // Defaults are cached first and then pushed into whichever fields the current
                    // type shows.
                    putPernontspropCache(pernontspropDy);
                    resetPercreFieldByPernontspropCache();
                }

                // 中国居民身份证是否已经存在
                DynamicObject credentialstypeDy = (DynamicObject) this.getModel().getDataEntity().get("credentialstype");
                // A duplicate identity card only raises a notification; the selection itself is
                // not undone.
                if (!HRObjectUtils.isEmpty(credentialstypeDy) &&
                        HspmCommonConstants.NUMBER_1010_ID.longValue() == credentialstypeDy.getLong("id")) {
                    // 类型为“中国居民身份证”的证件信息已存在
                    if (isMultiIdCard(credentialstypeDy.getLong("id"), personid)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。",
                                "PercreDrawPlugin_33", "hr-hspm-formplugin"));
                    }
                }
                break;
            }
            case "credentialstype": {
                DynamicObject newCredentialstypeDy = (DynamicObject) newValue;
                // A cleared type shows the default field set and nulls every switchable field.
                // reset then finds type id 0 and fills nothing. The expiry tip is shown and both
                // image labels are hidden.
                if (newCredentialstypeDy == null) {
                    this.hiddenAndShow(InfoClassifyPercreFieldUtil.DEFAULT_SHOW, false, false);
                    resetPercreFieldByPernontspropCache();
                    this.getView().setVisible(Boolean.TRUE, "percretips");
                    this.getView().setVisible(Boolean.FALSE, "reverseimageshowlabel", "faceimageshowlabel");
                    this.getView().updateView("fs_percreinfo");
                    return;
                }
                String newType = newCredentialstypeDy.getString("number");
                long typeId = newCredentialstypeDy.getLong("id");
                //如果证件类型变化，清空“正面”、“反面”
                if (HRStringUtils.isNotEmpty(cacheTypeNumber) &&
                        HRStringUtils.isNotEmpty(newType) &&
                        !newType.equals(cacheTypeNumber)) {
                    // Example: cached "A" and new "B" clears both images. When no number is cached
                    // yet, as in a first pick on a new record, images are kept.
                    getModel().setValue("reverseimage", "");
                    getModel().setValue("faceimage", "");
                }
                // The cache is updated only after the comparison, so the next switch compares
                // against this type.
                getView().getPageCache().put("credentialsTypeName", newCredentialstypeDy.getString("name"));
                getView().getPageCache().put("credentialsTypeNumber", newType);
                getView().getPageCache().put("credentialsTypeId", String.valueOf(typeId));

                // 中国居民身份证是否已经存在
                if (HspmCommonConstants.NUMBER_1010_ID.longValue() == typeId) {
                    DynamicObject personDy = (DynamicObject) this.getModel().getDataEntity()
                            .get("person");
                    if (!HRObjectUtils.isEmpty(personDy)) {
                        // 类型为“中国居民身份证”的证件信息已存在
                        if (isMultiIdCard(typeId, personDy.getLong("id"))) {
                            this.getView().showErrorNotification(ResManager.loadKDString("证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。",
                                    "PercreDrawPlugin_33", "hr-hspm-formplugin"));
                        }
                    }
                }

                Set<String> igSet = new HashSet<>(16);
                // false means every switchable field is nulled, not only the hidden ones.
                this.setVisibleByType(typeId, igSet, false);
                this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));


                boolean isIdentity = newCredentialstypeDy.getBoolean("isidentity");
                if (isFieldExist("isidentity")) {
                    // isidentity is copied from the type as "1" or "0", but only when the entity
                    // defines that field.
                    getModel().setValue("isidentity", isIdentity ? "1" : "0");
                }
                break;
            }
            case "ismajor": {
                // 选为主证件时提示
                if (newValue == null || !Boolean.TRUE.equals(Boolean.parseBoolean(newValue.toString()))) {
                    return;
                }
                String credentialsTypeName = getView().getPageCache().get("credentialsTypeName");
                getView().showTipNotification(String.format(Locale.ROOT,
                        ResManager.loadKDString("%s将成为新的主证件", "PercreDrawPlugin_32", "hr-hspm-formplugin"),
                        credentialsTypeName));
                break;
            }
            // OCR runs only if all of these hold: the image value is non-empty, the type is the
            // NUMBER_1010_ID type, the OCR parameter is on and the license check passes. The
            // reverse image case below applies the same guard.
            case "faceimage":
                //如果是中国居民身份证：自动调用OCR API填充相关字段：姓名、性别、民族、出生日期、住址、身份证号码
                if (newValue == null || !HRStringUtils.isNotEmpty((String) newValue) ||
                        HspmCommonConstants.NUMBER_1010_ID.longValue() !=
                                getModel().getDataEntity().getLong("credentialstype.id") ||
                        !HpfsParamUtil.isOpenOcr() || !HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
                    return;
                }
                refreshFieldFromFaceOcr(newValue.toString());
                break;
            case "reverseimage":
                //如果是中国居民身份证：自动调用OCR API填充相关字段：有效开始日期、有效结束日期、发证机关
                if (newValue == null || !HRStringUtils.isNotEmpty((String) newValue) ||
                        HspmCommonConstants.NUMBER_1010_ID.longValue() !=
                                getModel().getDataEntity().getLong("credentialstype.id") ||
                        !HpfsParamUtil.isOpenOcr() || !HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
                    return;
                }
                refreshFieldFromReverseOcr(newValue.toString());
                break;
            // The uniqueness check failing shows an error but keeps the value. Number parsing runs
            // in either case.
            case "number":
                DynamicObject dy = this.getModel().getDataEntity();
                long percreId = dy.getLong("id");
                Tuple<Boolean, String> checkResult = UniquenessCheckUtil
                        .checkCardNo(percreId, dy.getLong("credentialstype.id"), dy.getString("number"), true);

                if (!checkResult.item1) {
                    this.getView().showErrorNotification(checkResult.item2);
                }
                // 解析证件号码
                PercreFieldUtils.parseNumber(dy.getString("number"), getView());
                break;
            case "isnofixedterm":
                // false marks this as a user toggle, as opposed to the initial sync done on bind.
                BusinessUtils.dateChangedAfterSelected(this.getView(), "isnofixedterm", "expirationdate", false);
                break;
            default:
                break;
        }
    }

    /**
     * Keys equal the form's field names, so reset can pass each entry straight to setValue.
     * Basedata fields are stored by id.
     */
    private void putPernontspropCache(DynamicObject pernontspropDy) {
        String name = pernontspropDy.getString("name");
        Long gender = pernontspropDy.getLong("gender.id");
        Long folk = pernontspropDy.getLong("folk.id");
        Long nationality = pernontspropDy.getLong("nationality.id");
        Date birthday = pernontspropDy.getDate("birthday");

        final Map<String, Object> cacheMap = new HashMap<>(16);
        cacheMap.put("percardname", name);
        cacheMap.put("gender", gender);
        cacheMap.put("folk", folk);
        cacheMap.put("nationality", nationality);
        cacheMap.put("birthday", birthday);

        getPageCache().put(PERNONTSPROP_CACHE_KEY, SerializationUtils.toJsonString(cacheMap));
    }

    private void resetPercreFieldByPernontspropCache() {
        String cache = getPageCache().get(PERNONTSPROP_CACHE_KEY);
        if (HRStringUtils.isEmpty(cache)) {
            return;
        }

        // The map is rebuilt from JSON on each call. Values are written back only for fields the
        // current type shows.
        final Map<String, Object> cacheMap = SerializationUtils.fromJsonString(cache, Map.class);
        long credentialstypeId = getModel().getDataEntity().getLong("credentialstype.id");
        // With no type selected (id 0) nothing is filled, even though the cache is kept for later.
        if (credentialstypeId > 0) {
            // 获取该证件类型的动态显隐设置
            InfoclassifyPercreField percreField = TYPE_FIELD_MAP.get(credentialstypeId);
            Set<String> showList = percreField != null ?
                    percreField.getFieldSet() : InfoClassifyPercreFieldUtil.DEFAULT_SHOW;
            for (final Map.Entry<String, Object> entry : cacheMap.entrySet()) {
                // 证件类型中要显示出来的字段才进行填充
                if (showList.contains(entry.getKey())) {
                    getModel().setValue(entry.getKey(), entry.getValue());
                }
            }
        }
    }


    /**
     * 调用ocr能力填充人脸面信息
     *
     * @param url ocr上传图片地址
     */
    private void refreshFieldFromFaceOcr(String url) {
        // The loading mask is removed in finally, so it also clears on the early return for null
        // data and on exceptions.
        getView().showLoading(new LocaleString(
                ResManager.loadKDString("“证件内容智能识别中，请稍候。", "PercreDrawPlugin_41", "hr-hspm-formplugin")));
        AlgoResultData data;
        try {
            // 指定OCR业务类型为“国内身份证背面OCR”
            data = IHspmOcrService.getInstance()
                    .distinguishOcrImage(getView().getEntityId(), "OPM-IdCardBack", url);
            if (data == null) {
                getView().showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。",
                        "PercreDrawPlugin_35", "hr-hspm-formplugin"));
                return;
            }
            LOGGER.info(String.format("PercreEditPlugin#refreshFieldFromFaceOcr data: %s", data));

            // A non-zero error code shows the service's own description and fills nothing.
            if (data.getErrorCode() != 0) {
                getView().showErrorNotification(data.getDescription());
            } else {
                // The untyped payload is serialized and parsed again to bind it to the result
                // class.
                IdCardBackResult result = SerializationUtils
                        .fromJsonString(SerializationUtils.toJsonString(data.getData()), IdCardBackResult.class);

                // Each field is set only when the entity defines it and OCR returned a non-empty
                // value. Other existing values are left untouched.
                if (isFieldExist("percardname") && HRStringUtils.isNotEmpty(result.getName())) {
                    getModel().setValue("percardname", result.getName());
                }

                if (isFieldExist("gender") && HRStringUtils.isNotEmpty(result.getSex())) {
                    // Gender is matched by name against the audited hbss_sex basedata. No match
                    // leaves the field unchanged.
                    DynamicObject sex = BasedataHelper.getAuditBaseDataByName("hbss_sex", result.getSex());
                    if (sex != null) {
                        getModel().setValue("gender", sex);
                    }
                }

                if (isFieldExist("folk") && HRStringUtils.isNotEmpty(result.getNation())) {
                    String suffix = ResManager.loadKDString("族", "PercreDrawPlugin_36",
                            "hr-hspm-formplugin");
                    // The localized suffix is appended to the OCR nation text before the hbss_flok
                    // name lookup.
                    DynamicObject folk = BasedataHelper
                            .getAuditBaseDataByName("hbss_flok", result.getNation() + suffix);
                    if (folk != null) {
                        getModel().setValue("folk", folk);
                    }
                }

                if (isFieldExist("birthday") && HRStringUtils.isNotEmpty(result.getBirth())) {
                    Date birthday = null;
                    try {
                        // 身份证照片ocr返回的出生日期格式为yyyy-MM-dd
                        birthday = HspmDateUtils.parseDate(result.getBirth(), "yyyy-MM-dd");
                    } catch (ParseException parseException) {
                        LOGGER.error("parse date error, birthday: {}", result.getBirth(), parseException);
                    }
                    if (birthday != null) {
                        getModel().setValue("birthday", birthday);
                    }
                }

                if (isFieldExist("idcardaddress") &&
                        HRStringUtils.isNotEmpty(result.getAddress())) {
                    getModel().setValue("idcardaddress", result.getAddress());
                }

                if (isFieldExist("number") &&
                        HRStringUtils.isNotEmpty(result.getIdNum())) {
                    // number is set last, after the other personal fields.
                    getModel().setValue("number", result.getIdNum());
                }
            }
        } finally {
            getView().hideLoading();
        }
    }

    /**
     * 调用ocr填充国徽面信息
     *
     * @param url ocr上传图片地址
     */
    private void refreshFieldFromReverseOcr(String url) {
        getView().showLoading(new LocaleString(
                ResManager.loadKDString("“证件内容智能识别中，请稍候。", "PercreDrawPlugin_41", "hr-hspm-formplugin")));
        AlgoResultData data;
        try {
            // 指定OCR业务类型为“国内身份证正面OCR”
            data = IHspmOcrService.getInstance()
                    .distinguishOcrImage(getView().getEntityId(), "OPM-IDCardFront", url);
            if (data == null) {
                getView().showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35",
                        "hr-hspm-formplugin"));
                return;
            }
            LOGGER.info(String.format("PercreEditPlugin#refreshFieldFromReverseOcr data: %s", data));

            if (data.getErrorCode() != 0) {
                getView().showErrorNotification(data.getDescription());
            } else {
                IdCardFrontResult result = SerializationUtils
                        .fromJsonString(SerializationUtils.toJsonString(data.getData()), IdCardFrontResult.class);

                if (HRStringUtils.isNotEmpty(result.getAuthority()) && isFieldExist("issuingauthor")) {
                    getModel().setValue("issuingauthor", result.getAuthority());
                }

                // The valid-date text is split only if at least one of the two date fields exists
                // on the entity.
                boolean isNeedSet = HRStringUtils.isNotEmpty(result.getValidDate()) &&
                        (isFieldExist("issuedate") ||
                                isFieldExist("expirationdate"));
                if (isNeedSet) {
                    // Example: "2010.01.01-2030.01.01" gives sepIndex 10, so the issue date is
                    // "2010.01.01" and the expiration date is "2030.01.01". With no '-' or a
                    // leading '-', nothing is set.
                    int sepIndex = result.getValidDate().indexOf('-');
                    // 身份证照片ocr返回的有效期日期格式为yyyy.MM.dd
                    if (sepIndex > 0) {
                        Date issueDate = null, expirationDate = null;
                        try {
                            issueDate = HspmDateUtils.parseDate(result.getValidDate().substring(0, sepIndex),
                                    "yyyy.MM.dd");
                            // If only this second parse throws, issueDate is already assigned, so
                            // just the issue date gets filled.
                            expirationDate = HspmDateUtils.parseDate(result.getValidDate().substring(sepIndex + 1),
                                    "yyyy.MM.dd");
                        } catch (ParseException parseException) {
                            LOGGER.error("parse date error, validDate: {}", result.getValidDate(), parseException);
                        }
                        if (issueDate != null && isFieldExist("issuedate")) {
                            getModel().setValue("issuedate", issueDate);
                        }
                        if (expirationDate != null && isFieldExist("expirationdate")) {
                            getModel().setValue("expirationdate", expirationDate);
                        }
                    }
                }
            }
        } finally {
            getView().hideLoading();
        }
    }

    /**
     * Checks the entity metadata, not visibility, so a field hidden by the type layout still
     * counts as existing.
     */
    protected boolean isFieldExist(String key) {
        return getModel().getDataEntityType().getAllFields().containsKey(key);
    }

    /**
     * 判断该人员是否已存在该证件类型的其他数据
     *
     * @param typeId   证件类型Id
     * @param personId 人员Id
     * @return true - 存在
     */
    private boolean isMultiIdCard(long typeId, long personId) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long pkId = dataEntity.getLong("id");
        // Asks the service whether another record with this person and type exists, passing the
        // current id so the record can exclude itself.
        return percreService.isExistsByCredentialstype(pkId, personId, typeId);
    }

    @Override
    protected void doOperationWithAttachment(List<Map<String, Object>> attachments,
                                             Set<String> removeUidSet, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        // Runs when attachments are saved, deciding from the current credential type whether to
        // keep or drop them.
        DynamicObject dataEntity = getModel().getDataEntity();
        Long pkId = (Long) dataEntity.getPkValue();
        long credentialstypeId = dataEntity.getLong("credentialstype.id");
        if (TYPE_FIELD_OTHER_LIST.contains(credentialstypeId)) {
            // Only "other" types keep their attachments; the given removals are applied alongside
            // the save.
            percreService.saveAttachment(infoClassifyEntityKeyDTO.getSourceKey(), pkId, attachments, removeUidSet);
        } else {
            // For every other type, each incoming attachment uid joins the caller's removal set,
            // so all listed attachments are removed and none are saved.
            removeUidSet.addAll(attachments.stream().map(attach -> (String) attach.get("uid")).collect(Collectors.toList()));
            percreService.removeAttachment(infoClassifyEntityKeyDTO.getSourceKey(), pkId, removeUidSet);
        }
    }
}
