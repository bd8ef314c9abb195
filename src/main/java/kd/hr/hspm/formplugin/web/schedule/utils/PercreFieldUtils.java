/*
 * Provides helpers for a form that edits a person's credential records. A static table maps each
 * credential type id to a PercreField holding four image paths (two under the pc folder, two under
 * the mobile folder, some null) and the set of field keys that type shows. setInfo fills name,
 * gender, nationality, folk and birthday from the person's current valid extension record.
 * parseNumber derives birthday and gender from an ID number for one type, but only after
 * validNumber accepts it. The remaining methods adjust the data entity's change state:
 * business-changed flags, the fromDatabase state after a picture is removed, and a JSON list of
 * removal data kept in the page cache.
 */
package kd.hr.hspm.formplugin.web.schedule.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.ServiceFactory;
import kd.hr.hspm.business.mservice.IHspmIdentityService;
import kd.hr.hspm.formplugin.common.IDCardUtils;
import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.entity.PercreField;
import kd.sdk.hr.hspm.common.utils.CommonUtil;

/**
 * All members are static and shared by every form that calls them, so the class holds no per-form
 * state of its own.
 */
public class PercreFieldUtils {

    /**
     * Used only by setFieldChangeTips, to log a failure while applying change flags.
     */
    private static final Log LOGGER = LogFactory.getLog(PercreFieldUtils.class);
    /**
     * Read-only set of field keys shown whatever type is chosen. It holds only credentialstype,
     * the type selector itself.
     */
    public static final Set<String> DEFAULT_SHOW = Collections
            .unmodifiableSet(Sets.newHashSet("credentialstype"));

    /**
     * Read-only map from type id to its display config, filled once in the static block below.
     * Looking up an id that is not one of these entries returns null, so callers must handle
     * unknown types.
     */
    public static final Map<Long, PercreField> TYPE_FIELD_MAP;

    /**
     * Form field key that setInfo fills from the extension record's name property.
     */
    private static final String PERCARDNAME = "percardname";

    private static final String GENDER = "gender";

    private static final String FOLK = "folk";

    private static final String NATIONALITY = "nationality";
    /**
     * Keys of the front and back image fields. faceimage appears in every type's set except the
     * last one, and reverseimage appears in exactly those sets whose second and fourth paths are
     * not null.
     */
    public static final String FACEIMAGE = "faceimage";
    public static final String REVERSEIMAGE = "reverseimage";

    static {
        // 各证件类型对应的卡面背景图及展示字段
        Map<Long, PercreField> fieldMap = new HashMap<>(32);
        // Each entry passes four image paths and then the field keys shown for that type. The set
        // for this type is repeated unchanged for the third and fourth entries below.
        fieldMap.put(HspmCommonConstants.NUMBER_1010_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_sfzzm_200_128.png",
                        "/images/pc/cardbackground/hr_sfzfm_200_128.png",
                        "/images/mobile/business_pic/sfztxm_295_160.png",
                        "/images/mobile/business_pic/sfzghm_295_160.png",
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "reverseimage",
                                "percardname",
                                "number",
                                "gender",
                                "birthday",
                                "issuedate",
                                "expirationdate",
                                "issuingauthor",
                                "folk",
                                "idcardaddress",
                                "isnofixedterm",
                                "isidentity"
                        )));
        // Types without a back image pass null as the second and fourth paths and leave
        // reverseimage out of their field set, as here.
        fieldMap.put(HspmCommonConstants.NUMBER_1020_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_hz_200_128.png",
                        null,
                        "/images/mobile/business_pic/hzsy_295_160.png",
                        null,
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "number",
                                "countrycode",
                                "percardname",
                                "lastnameen",
                                "firstnameen",
                                "lastnamecn",
                                "firstnamecn",
                                "gender",
                                "birthday",
                                "nationality",
                                "issuedate",
                                "expirationdate",
                                "issuingplace",
                                "issuingauthor",
                                "isnofixedterm",
                                "isidentity")
                ));

        // Same field set as the first entry; only the image paths differ.
        fieldMap.put(HspmCommonConstants.NUMBER_1030_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_gajzz_200_128.png",
                        "/images/pc/cardbackground/hr_gazmbm_200_128.png",
                        "/images/mobile/business_pic/gatjzzzm_295_160.png",
                        "/images/mobile/business_pic/gatjzzfm_295_160.png",
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "reverseimage",
                                "percardname",
                                "number",
                                "gender",
                                "birthday",
                                "issuedate",
                                "expirationdate",
                                "issuingauthor",
                                "folk",
                                "idcardaddress",
                                "isnofixedterm",
                                "isidentity")));

        // Shares both mobile paths and the whole field set with the previous entry, so only the pc
        // paths tell them apart.
        fieldMap.put(HspmCommonConstants.NUMBER_1040_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_twjzz_200_128.png",
                        "/images/pc/cardbackground/hr_twzmbm_200_128.png",
                        "/images/mobile/business_pic/gatjzzzm_295_160.png",
                        "/images/mobile/business_pic/gatjzzfm_295_160.png",
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "reverseimage",
                                "percardname",
                                "number",
                                "gender",
                                "birthday",
                                "issuedate",
                                "expirationdate",
                                "issuingauthor",
                                "folk",
                                "idcardaddress",
                                "isnofixedterm",
                                "isidentity")));

        // Both pc paths are the same file, so one background serves both positions; the set
        // includes nationality and omits folk and issuingauthor.
        fieldMap.put(HspmCommonConstants.NUMBER_1050_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_yjz_200_128.png",
                        "/images/pc/cardbackground/hr_yjz_200_128.png",
                        "/images/mobile/business_pic/wgrjltxm_295_160.png",
                        "/images/mobile/business_pic/wgrjlzghm_295_160.png",
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "reverseimage",
                                "percardname",
                                "number",
                                "gender",
                                "birthday",
                                "nationality",
                                "issuedate",
                                "expirationdate",
                                "isnofixedterm",
                                "isidentity")));

        // The only type whose set includes birthplace; it also shows issuingplace.
        fieldMap.put(HspmCommonConstants.NUMBER_1060_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_gat_200_128.png",
                        "/images/pc/cardbackground/hr_gazmbm_200_128.png",
                        "/images/mobile/business_pic/gattxzzm_295_160.png",
                        "/images/mobile/business_pic/gatxzzfm_295_160.png",
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "reverseimage",
                                "percardname",
                                "number",
                                "gender",
                                "birthday",
                                "issuedate",
                                "expirationdate",
                                "issuingplace",
                                "issuingauthor",
                                "birthplace",
                                "isnofixedterm",
                                "isidentity")));

        // Uses the same mobile paths as the previous entry, and its field set is that entry's set
        // without birthplace.
        fieldMap.put(HspmCommonConstants.NUMBER_1070_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_twt_200_128.png",
                        "/images/pc/cardbackground/hr_twzmbm_200_128.png",
                        "/images/mobile/business_pic/gattxzzm_295_160.png",
                        "/images/mobile/business_pic/gatxzzfm_295_160.png",
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "reverseimage",
                                "percardname",
                                "number",
                                "gender",
                                "birthday",
                                "issuedate",
                                "expirationdate",
                                "issuingplace",
                                "issuingauthor",
                                "isnofixedterm",
                                "isidentity")));

        // No back image, so the second and fourth paths are null and reverseimage is absent.
        fieldMap.put(HspmCommonConstants.NUMBER_1080_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_jgz_200_128.png",
                        null,
                        "/images/mobile/business_pic/jgz_295_160.png",
                        null,
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "number",
                                "issuingauthor",
                                "issuedate",
                                "expirationdate",
                                "percardname",
                                "birthday",
                                "gender",
                                "folk",
                                "isnofixedterm",
                                "isidentity")));

        // This entry and the next share the first mobile path and the same field set, which adds
        // the English name fields lastnameen and firstnameen.
        fieldMap.put(HspmCommonConstants.NUMBER_1090_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_wlgatxz_200_128.png",
                        "/images/pc/cardbackground/hr_gazmbm_200_128.png",
                        "/images/mobile/business_pic/dlwlzm_295_160.png",
                        "/images/mobile/business_pic/dlwlfm_295_160.png",
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "number",
                                "reverseimage",
                                "percardname",
                                "lastnameen",
                                "firstnameen",
                                "birthday",
                                "gender",
                                "issuedate",
                                "expirationdate",
                                "issuingauthor",
                                "issuingplace",
                                "isnofixedterm",
                                "isidentity")));

        fieldMap.put(HspmCommonConstants.NUMBER_1100_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_wltwtxz_200_128.png",
                        "/images/pc/cardbackground/hr_twzmbm_200_128.png",
                        "/images/mobile/business_pic/dlwlzm_295_160.png",
                        "/images/mobile/business_pic/flwltwfm_295_160.png",
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "number",
                                "reverseimage",
                                "percardname",
                                "lastnameen",
                                "firstnameen",
                                "birthday",
                                "gender",
                                "issuedate",
                                "expirationdate",
                                "issuingauthor",
                                "issuingplace",
                                "isnofixedterm",
                                "isidentity")));

        // No issuingauthor in this set, unlike most types, but it does show idcardaddress and
        // nationality.
        fieldMap.put(HspmCommonConstants.NUMBER_1110_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_jsz_200_128.png",
                        null,
                        "/images/mobile/business_pic/jsz_295_160.png",
                        null,
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "number",
                                "percardname",
                                "gender",
                                "nationality",
                                "birthday",
                                "idcardaddress",
                                "isnofixedterm",
                                "isidentity",
                                "issuedate",
                                "expirationdate")));

        // This entry and the next two differ only in their first pc path. They share the mobile
        // path and a set that has neither birthday nor expirationdate.
        fieldMap.put(HspmCommonConstants.NUMBER_1120_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_wgrgzza_200_128.png",
                        null,
                        "/images/mobile/business_pic/wgrgzxkz_295_160.png",
                        null,
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "percardname",
                                "number",
                                "gender",
                                "nationality",
                                "issuedate",
                                "issuingauthor",
                                "isnofixedterm",
                                "isidentity")));

        fieldMap.put(HspmCommonConstants.NUMBER_1130_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_wgrgzzb_200_128.png",
                        null,
                        "/images/mobile/business_pic/wgrgzxkz_295_160.png",
                        null,
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "percardname",
                                "number",
                                "gender",
                                "nationality",
                                "issuedate",
                                "issuingauthor",
                                "isnofixedterm",
                                "isidentity")));

        fieldMap.put(HspmCommonConstants.NUMBER_1140_ID,
                new PercreField(
                        "/images/pc/cardbackground/hr_wgrgzzc_200_128.png",
                        null,
                        "/images/mobile/business_pic/wgrgzxkz_295_160.png",
                        null,
                        Sets.newHashSet("credentialstype", "ismajor",
                                "faceimage",
                                "percardname",
                                "number",
                                "gender",
                                "nationality",
                                "issuedate",
                                "issuingauthor",
                                "isnofixedterm",
                                "isidentity")));
        // All four paths are null and only four fields are shown, with no image fields at all.
        fieldMap.put(HspmCommonConstants.NUMBER_1150_ID,
                new PercreField(
                        null,
                        null,
                        null,
                        null,
                        Sets.newHashSet("credentialstype", "number",
                                "isnofixedterm",
                                "isidentity")));
        // Wrapped read-only, so callers cannot change the shared config; a put on it throws
        // UnsupportedOperationException.
        TYPE_FIELD_MAP = Collections.unmodifiableMap(fieldMap);
    }

    /**
     * Reads the person id from the "person" custom parameter and loads at most one
     * hrpi_pernontsprop record for that person that is valid and current. Each selected property
     * is then written into the matching form field where the form defines it. If no record
     * matches, the form is left unchanged.
     */
    public static void setInfo(IFormView view) {
        // Only records whose datastatus is "1" take part; the next filter further keeps only the
        // current version.
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // 最新版本
        QFilter versionFilter = new QFilter("iscurrentversion", "=", "1");
        // 获取人员id
        Long personId = HRJSONUtils.getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("person"));
        // 与人员有关
        QFilter idFilter = new QFilter("person.id", "=", personId);
        // 查询扩展信息
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pernontsprop");
        // Keys are property names on the extension record and values are the form field keys they
        // are written to; only name is renamed, to percardname. The key set also becomes the
        // select list, joined with commas in HashMap iteration order.
        HashMap<String, String> fieldMap = new HashMap<>();
        fieldMap.put("name", PERCARDNAME);
        fieldMap.put("gender", GENDER);
        fieldMap.put("nationality", NATIONALITY);
        fieldMap.put("folk", FOLK);
        fieldMap.put("birthday", "birthday");
        // queryOne yields a single record or null. The three filters are combined, so a record
        // must match all of them.
        DynamicObject dynamicObject = helper.queryOne(String.join(",", fieldMap.keySet()), new QFilter[]{statusFilter, versionFilter, idFilter});
        if (dynamicObject != null) {
            for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                // Fields the form does not define are skipped, so a form without, say, folk simply
                // ignores that property.
                if (view.getModel().getDataEntityType().getAllFields().containsKey(entry.getValue())) {
                    // Base data properties such as gender come back as DynamicObject references
                    // and need their id handled as well as the value.
                    if (dynamicObject.get(entry.getKey()) instanceof DynamicObject) {
                        // The form's "<field>_id" property is written straight onto the data
                        // entity, not through the model. setValue is then called on the field with
                        // the record's "<key>_id" value, e.g. gender_id.
                        DynamicProperty idProperty = view.getModel().getDataEntityType().getProperty(entry.getValue() + "_id");
                        idProperty.setValue(view.getModel().getDataEntity(), dynamicObject.getDynamicObject(entry.getKey()).getLong("id"));
                        view.getModel().setValue(entry.getValue(), dynamicObject.get(entry.getKey() + "_id"));
                    } else {
                        // Plain values such as birthday, and name into percardname, are copied as
                        // they are.
                        view.getModel().setValue(entry.getValue(), dynamicObject.get(entry.getKey()));
                    }
                }
            }
        }
    }

    /**
     * Acts only when the chosen type id equals NUMBER_1010_ID; every other type returns at once.
     * credentialstype must already be set on the entity, since its id is read directly.
     */
    public static void parseNumber(String number, IFormView view) {
        DynamicObject credentialstype = view.getModel().getDataEntity().getDynamicObject("credentialstype");
        long type = credentialstype.getLong("id");
        if (!HspmCommonConstants.NUMBER_1010_ID.equals(type)) {
            return;
        }
        // A rejected number clears birthday and gender, so values derived from an earlier number
        // do not stay behind. validNumber has already shown the error by this point.
        if (!validNumber(number, view)) {
            if (view.getModel().getDataEntityType().getAllFields().containsKey("birthday")) {
                view.getModel().setValue("birthday", null);
            }
            if (view.getModel().getDataEntityType().getAllFields().containsKey("gender")) {
                view.getModel().setValue("gender", null);
            }

            return;
        }
        // Birthday and the sex code are both parsed from the number by CommonUtil.
        Date date = CommonUtil.getBirthDayFromIdCard(number);
        int sex = CommonUtil.getSexFromIdCard(number);
        CommonUtil.getAgeForIdCard(number);
        // Each field is written only if the form defines it, so forms lacking birthday or gender
        // still work.
        if (view.getModel().getDataEntityType().getAllFields().containsKey("birthday")) {
            view.getModel().setValue("birthday", date);
        }
        if (view.getModel().getDataEntityType().getAllFields().containsKey("gender")) {
            // Sex code 1 maps to the id NUMBER_1010_ID and 2 maps to NUMBER_1020_ID; any other
            // code gives 0L. For example, code 2 leads to setValue("gender", NUMBER_1020_ID).
            view.getModel().setValue("gender", sex == 1 ? HspmCommonConstants.NUMBER_1010_ID
                    : (sex == 2 ? HspmCommonConstants.NUMBER_1020_ID : 0L));
        }
    }

    /**
     * Asks the identity service to check the value under rule "CN01". Only when the service
     * returns null does the check fall back to IDCardUtils.verify18. A false verdict also shows an
     * error notification, so callers such as parseNumber need not report it themselves.
     */
    public static Boolean validNumber(String value, IFormView view) {
        Boolean isVaild = ServiceFactory.getService(IHspmIdentityService.class).validIdentityCardNo(null, "CN01", value);
        if (isVaild == null) {
            isVaild = IDCardUtils.verify18(value);
        }
        if (!isVaild) {
            view.showErrorNotification(ResManager.loadKDString("“证件号码”格式不正确，请修改。","PercreMobEditPlugin_0", "hr-hspm-formplugin", new Object[0]));
        }
        return isVaild;
    }

    /**
     * 将指定字段标记为已修改，并按传入的标志重设业务修改状态
     */
    public static void setFieldChangeTips(IFormView view, DataEntityPropertyCollection properties, String bizChanged, long[] ignoreFields){
        // Marks the whole model dirty before the single property flags are adjusted.
        view.getModel().setDataChanged(true);

        // bizChanged names the property to flag and must be present in properties, since
        // getOrdinal is called on the lookup result directly.
        int ordinal = properties.get(bizChanged).getOrdinal();
        // 标识字段值已改变
        view.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, true);
        // basedatafield_id is cleared after the flag above, so it ends up unflagged even when
        // bizChanged named that same property.
        if (properties.containsKey("basedatafield_id")) {
            int hidFieldOrd = properties.get("basedatafield_id").getOrdinal();
            //隐藏字段标识为未修改
            view.getModel().getDataEntity().getDataEntityState().setBizChanged(hidFieldOrd, false);
        }

        // 用传入的标志覆盖业务修改状态
        try {
            // A null or empty array skips this step and keeps the flags set above. Otherwise
            // setBizChangeFlags applies the given array to the state last, after the single flag
            // changes. Any exception is logged and swallowed, so the model still stays marked as
            // changed.
            if (ignoreFields != null && ignoreFields.length > 0) {
                view.getModel().getDataEntity().getDataEntityState().setBizChangeFlags(ignoreFields);
            }
        } catch (Exception ex) {
            LOGGER.error("setFieldChangeTips_Error", ex);
        }
    }


    /**
     * 根据删除的图片是否为缓存中记录的数据库图片，设置数据实体的 fromDatabase 状态
     */
    public static void setDeletePicFile(IFormView view, Object newValue, Object oldValue, String cacheKey) {
        // 获取界面缓存的图片路径
        String dbPath = view.getPageCache().get(cacheKey);
        // fromDatabase becomes true only when the old value is a String equal to the non-empty
        // path cached under cacheKey and the new value is null. For example, with cached "a.png",
        // old "a.png" and new null the result is true; with new "b.png" it is false.
        if (oldValue instanceof String) {
            String oldPath = (String) oldValue;
            if (HRStringUtils.isNotEmpty(dbPath) && dbPath.equals(oldPath) && newValue == null) {
                // 删除存在于数据库中的图片。
                view.getModel().getDataEntity().getDataEntityState().setFromDatabase(true);
            } else {
                view.getModel().getDataEntity().getDataEntityState().setFromDatabase(false);
            }
        } else {
            // Old values that are not Strings, including null, always set fromDatabase to false.
            view.getModel().getDataEntity().getDataEntityState().setFromDatabase(false);
        }
    }

    /**
     * 将需要删除的数据追加到页面缓存的列表中
     */
    private static void cacheRemoveData(IFormView view, HashMap<String, Object> removeMap) {
        IPageCache pageCache = view.getPageCache();
        // The key includes the page id, so each page keeps its own list in the page cache.
        String removeKey = "TempRemoveCache" + view.getPageId();
        List<Map<String, Object>> cacheList = new ArrayList<>(16);
        String removeStr = pageCache.get(removeKey);
        // 如果缓存中的数据不为空，则获取已经缓存的数据
        if (StringUtils.isNotBlank(removeStr)) {
            cacheList = (List) SerializationUtils.fromJsonString(removeStr, List.class);
        }
        cacheList.add(removeMap);
        String cacheMapToString = SerializationUtils.toJsonString(cacheList);
        // The whole list is serialized again and overwrites the previous cache entry on every
        // call.
        pageCache.put(removeKey, cacheMapToString);
    }

}
