/*
 * Gathers static helpers for personnel file pages: year differences and date limits, the
 * long-term-valid date toggle, input checks that show a tip and return true on failure, default
 * avatars, attachment upload and temp URLs, and version and highest-degree bookkeeping before a
 * save. addMapToCollect writes the same home page cache key "0000-entrycache" that
 * ApprovalEntityUtils.initCacheFromEntry fills, and getCertIds supplies certificate boids in the
 * form dealDataAfterDeleteEntry matches against. The date checks all compare against
 * HspmDateUtils.getLastSecond.
 */
package kd.sdk.hr.hspm.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.service.config.IDevParamConfigService;

/**
 * 业务工具
 */
public class BusinessUtils {

    /**
     * Every year counts as 365 days, leap years included, so a span of 366 days gives 1.00 after
     * rounding.
     */
    private static final BigDecimal DAYS_OF_YEAR = BigDecimal.valueOf(365);

    /**
     * The avatar background is chosen from these five by the name's hash, so one name always gets
     * the same colour.
     */
    private static final String[] AVATAR_COLORS = {"#5582F3", "#40C1C5", "#F4B23C", "#F1745F", "#8C6FE6"};

    /**
     * 业务参数的值，未配置时为 null
     *
     * @param key 参数键
     */
    public static String getBusinessValueByKey(String key) {
        // Delegates to the development parameter service; callers parse the returned string
        // themselves, as isAllowInfoClassifyEdit does.
        return IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey(key);
    }

    /**
     * 年限（工龄、司龄）的舍入方式
     */
    public static RoundingMode getBusiYearRoundingMode() {
        // Used by calcYearsDiff when cutting to two decimals.
        return RoundingMode.HALF_UP;
    }

    /**
     * 两个日期相差的年数，两位小数；开始日期为空时为 0
     *
     * @param endDate   结束日期
     * @param startDate 开始日期
     */
    public static BigDecimal calcYearsDiff(Date endDate, Date startDate) {
        // Either date being null gives zero, not only a missing start date.
        if (startDate == null || endDate == null) {
            return BigDecimal.ZERO;
        }
        // Both dates are reduced to calendar days in the server's default zone, so times of day
        // are ignored and an end before the start gives a negative result. Example: 183 days
        // divided by 365 is 0.50136, rounded half up to 0.50.
        long days = ChronoUnit.DAYS.between(toLocalDate(startDate), toLocalDate(endDate));
        return BigDecimal.valueOf(days).divide(DAYS_OF_YEAR, 2, getBusiYearRoundingMode());
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 长期有效勾选后，失效日期置为最大日期且不可编辑；取消勾选后可编辑，非初始化时清空失效日期
     *
     * @param view       表单视图
     * @param flagField  长期有效字段
     * @param dateField  失效日期字段
     * @param isInit     是否绑定数据时调用
     */
    public static void dateChangedAfterSelected(IFormView view, String flagField, String dateField, boolean isInit) {
        Object flag = view.getModel().getValue(flagField);
        Date date = (Date) view.getModel().getValue(dateField);
        // Boolean.TRUE.equals treats a null flag as unchecked.
        if (Boolean.TRUE.equals(flag)) {
            // The date is set to CommonUtil.MAX_DATE at the start of that day in the default zone
            // only when CommonUtil.getMaxDate(date) is false.
            if (!CommonUtil.getMaxDate(date)) {
                view.getModel().setValue(dateField, Date.from(CommonUtil.MAX_DATE.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            }
            view.setEnable(Boolean.FALSE, dateField);
        } else {
            // During binding (isInit) a stored date is kept as is; only unchecking the flag
            // outside binding clears it, and only when getMaxDate(date) is true.
            if (!isInit && CommonUtil.getMaxDate(date)) {
                view.getModel().setValue(dateField, null);
            }
            view.setEnable(Boolean.TRUE, dateField);
        }
        // Refreshes the field so the new value and enabled state are pushed to the client.
        view.updateView(dateField);
    }

    /**
     * 按姓名生成默认头像：取姓名后两个字，底色由姓名决定，返回 SVG 图片的 data URL
     *
     * @param name 姓名
     */
    public static String createAvatar(String name) {
        // Keeps the last two characters, so a four-character name shows its final two; names of
        // two characters or fewer are shown whole.
        String text = name.length() > 2 ? name.substring(name.length() - 2) : name;
        // floorMod keeps the index within 0 to 4 even when hashCode is negative, which plain %
        // would not.
        String color = AVATAR_COLORS[Math.floorMod(name.hashCode(), AVATAR_COLORS.length)];
        // & is escaped before < so the &lt; produced next is not escaped again; without these
        // escapes a name could break the SVG markup.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"82\" height=\"82\">"
                + "<circle cx=\"41\" cy=\"41\" r=\"41\" fill=\"" + color + "\"/>"
                + "<text x=\"41\" y=\"48\" font-size=\"22\" fill=\"#FFFFFF\" text-anchor=\"middle\">"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</text></svg>";
        // The SVG is UTF-8 encoded and Base64 wrapped, so names in any script survive inside the
        // data URL.
        return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 记录一项档案头部（信息组 0000）待审核的变更，带字段属性的简单类名：替换同一数据、同一字段的旧记录，写入档案主页缓存 "0000-entrycache"
     *
     * @param view       当前页面
     * @param dataId     数据 id
     * @param fieldName  字段
     * @param newValue   新值
     * @param oldValue   原值
     * @param collection 已缓存的待审核变更
     * @param entityName 实体标识
     */
    public static void addMapToCollect(IFormView view, Long dataId, String fieldName, Object newValue, Object oldValue,
                                       List<HashMap<String, Object>> collection, String entityName) {
        // Ids are compared through String.valueOf, so a Long 5, an Integer 5 or the text "5" count
        // as the same data; only the old record for the same data, field and entity is dropped.
        collection.removeIf(map -> Objects.equals(String.valueOf(dataId), String.valueOf(map.get("dataid")))
                && fieldName.equals(map.get("fieldname")) && entityName.equals(map.get("entityName")));
        HashMap<String, Object> change = new HashMap<>(8);
        change.put("dataid", dataId);
        change.put("fieldname", fieldName);
        change.put("entityName", entityName);
        change.put("newvalue", newValue);
        change.put("oldvalue", oldValue);
        // Stores the simple class name of the field's property, e.g. DateProp, which
        // FieldTypeEnum.getTypeOf can turn back into a type name.
        change.put("fieldtype", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().get(fieldName).getClass().getSimpleName());
        change.put("groupname", ResManager.loadKDString("档案头部", "MobileHomeTemplatePlugin_6", "hr-hspm-formplugin"));
        change.put("groupnumber", "0000");
        collection.add(change);
        // Mutates the caller's list and writes the whole list to the cache each time, so the cache
        // mirrors it.
        PageCacheUtils.getHomePageCache(view).put("0000-entrycache", SerializationUtils.toJsonString(collection));
    }

    /**
     * 是否员工自助的 PC 档案页面（页面标识以 _pdg 或 _pdv 结尾）
     *
     * @param entityId 页面标识
     */
    public static boolean isPCFilePage(String entityId) {
        // Null gives false.
        return entityId != null && (entityId.endsWith("_pdg") || entityId.endsWith("_pdv"));
    }

    /**
     * 人员任职关系（职级职等）变动的操作型事务 id：操作型事务 hpfs_chgaction 中实体为 hrpi_empjobrel 的启用的一条，没有时为 0
     */
    public static Long queryEmpJobRelActionId() {
        DynamicObject action = new HRBaseServiceHelper("hpfs_chgaction").queryOne("id",
                new QFilter[]{new QFilter("entity", "=", "hrpi_empjobrel"), new QFilter("enable", "=", "1")});
        // No enabled matching action gives 0 rather than null.
        return action == null ? 0L : action.getLong("id");
    }

    /**
     * 是否允许维护信息分类（业务参数 hspm_allowinfoclassifyedit）
     */
    public static boolean isAllowInfoClassifyEdit() {
        // parseBoolean is true only for "true" in any letter case; an unset parameter (null) or
        // any other text gives false.
        return Boolean.parseBoolean(getBusinessValueByKey("hspm_allowinfoclassifyedit"));
    }

    /**
     * 临时文件的附件：把文件存入附件服务器，返回其路径
     *
     * @param attachment 附件（uid、name、url 为临时文件地址）
     */
    public static String getDownUrl(DynamicObject attachment) {
        // The target path joins uid and name under /hspm/attachment/, e.g. uid u1 and name a.pdf
        // give /hspm/attachment/u1/a.pdf.
        String path = "/hspm/attachment/" + attachment.getString("uid") + "/" + attachment.getString("name");
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(attachment.getString("url"));
        // The stream is closed in finally whether the upload returns or throws.
        try {
            return FileServiceFactory.getAttachmentFileService().upload(path, in);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
                // 关闭失败不影响已上传的结果
            }
        }
    }

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * 教育经历（页面 hspm_pereduexp_mdg）下当前版本证书的 boid；其它页面或新增时为空
     *
     * @param view 页面
     * @param pkid 教育经历 id
     */
    public static List<Long> getCertIds(IFormView view, Long pkid) {
        List<Long> certIds = new ArrayList<>();
        // A null or zero id means new data, which has no certificates yet, so an empty list is
        // returned without querying.
        if (pkid == null || pkid == 0L || !"hspm_pereduexp_mdg".equals(view.getEntityId())) {
            return certIds;
        }
        // Collects the boid, not the id, of each current-version certificate linked to this
        // education record, matching dealDataAfterDeleteEntry, which compares entry dataid values
        // with these ids and deletes by boid.
        for (DynamicObject cert : new HRBaseServiceHelper("hrpi_pereduexpcert").query("boid", new QFilter[]{
                new QFilter("pereduexp", "=", pkid), new QFilter("iscurrentversion", "=", "1")})) {
            certIds.add(cert.getLong("boid"));
        }
        return certIds;
    }

    /**
     * 附件的临时副本：地址指向临时文件，其余信息不变
     *
     * @param entityName 实体标识
     * @param attachment 附件
     */
    public static List<Map<String, Object>> getTempUrl(String entityName, Map<String, Object> attachment) {
        // Shallow copy, so the caller's map keeps its original url.
        Map<String, Object> copy = new HashMap<>(attachment);
        // Example: entity hrpi_pereduexp and url a/b.pdf give tempfile/hrpi_pereduexp/a/b.pdf.
        copy.put("url", "tempfile/" + entityName + "/" + attachment.get("url"));
        List<Map<String, Object>> copies = new ArrayList<>(1);
        copies.add(copy);
        return copies;
    }

    /**
     * 要保存的数据中修改的（已有 boid 的）数据的 boid；genPkId 为 true 时给 id 为 0 的数据定 id：修改的数据沿用其当前版本的 id，
     * 值有变化时当前版本的原值另存为非当前的历史版本；其余生成新的 id
     *
     * @param attachMap 按实体要保存的数据
     * @param genPkId   是否给新增的数据生成 id
     */
    public static Set<Long> getUpdateBoIdGenPkId(Map<String, DynamicObjectCollection> attachMap, boolean genPkId) {
        Set<Long> boIds = new HashSet<>();
        for (Map.Entry<String, DynamicObjectCollection> entity : attachMap.entrySet()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity.getKey());
            for (DynamicObject row : entity.getValue()) {
                // Rows with a boid count as updates; rows with boid 0 are new and not collected.
                if (row.getLong("boid") != 0L) {
                    boIds.add(row.getLong("boid"));
                }
                // Only rows still lacking an id are touched, so rows that already have one keep it
                // even with genPkId true.
                if (row.getLong("id") == 0L && genPkId) {
                    DynamicObject current = row.getLong("boid") == 0L ? null : helper.loadDynamicObject(
                            new QFilter("boid", "=", row.getLong("boid")), new QFilter("iscurrentversion", "=", "1"));
                    // The row takes the current version's id before that version is given a new
                    // one, so the order of these steps matters; a boid whose current version is
                    // not found gets a fresh id like new data.
                    row.set("id", current == null ? ORM.create().genLongId(entity.getKey()) : current.getPkValue());
                    // Only when a value changed is the old state kept as history; identical data
                    // creates no extra version.
                    if (current != null && !sameValues(current, row)) {
                        current.set("id", ORM.create().genLongId(entity.getKey()));
                        current.set("iscurrentversion", Boolean.FALSE);
                        // Marked as not loaded from the database so the save stores it as a new
                        // row under its new id instead of updating the original.
                        current.getDataEntityState().setFromDatabase(false);
                        helper.saveOne(current);
                    }
                }
            }
        }
        return boIds;
    }

    private static boolean sameValues(DynamicObject stored, DynamicObject saving) {
        // Every property of the stored type except id must match; values are compared by
        // CommonUtil.customObjectEquals with the pattern yyyy-MM-dd HH:mm:ss.
        return stored.getDynamicObjectType().getProperties().stream().allMatch(property -> "id".equals(property.getName())
                || CommonUtil.customObjectEquals(stored.get(property.getName()), saving.get(property.getName()), "yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * 出生日期（hrpi_pernontsprop-birthday）晚于今天时提示，返回 true
     *
     * @param view     页面
     * @param isChange 是否字段值改变时校验
     */
    public static boolean checkBirthday(IFormView view, boolean isChange) {
        Object birthday = view.getModel().getValue("hrpi_pernontsprop-birthday");
        // A missing or non-date value passes the check.
        if (birthday instanceof Date && ((Date) birthday).after(HspmDateUtils.getLastSecond())) {
            view.showTipNotification(ResManager.loadKDString("出生日期应早于当前日期。", "FertilityInfoEditPlugin_0",
                    "hr-hspm-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 是否为电子邮箱格式
     */
    public static boolean isEmail(String text) {
        // Null gives false.
        return text != null && EMAIL.matcher(text).matches();
    }

    /**
     * 设为最高学历：人员其他当前版本的最高学历取消，随本次数据一起保存
     *
     * @param helper           教育经历
     * @param personId         人员
     * @param objectCollection 待保存的数据
     */
    public static void openHighestDegree(HRBaseServiceHelper helper, Long personId, DynamicObjectCollection objectCollection) {
        Set<Object> saving = new HashSet<>();
        // Primary keys of the rows already being saved, so those rows are neither reset nor added
        // twice.
        objectCollection.forEach(dy -> saving.add(dy.getPkValue()));
        for (DynamicObject other : helper.loadDynamicObjectArray(new QFilter[]{new QFilter("person", "=", personId),
                new QFilter("iscurrentversion", "=", "1"), new QFilter("ishighestdegree", "=", "1")})) {
            if (!saving.contains(other.getPkValue())) {
                // Every other current-version row flagged as highest is reset and appended, so one
                // save clears them together with the new highest degree.
                other.set("ishighestdegree", "0");
                objectCollection.add(other);
            }
        }
    }

    /**
     * 取消最高学历：人员其他当前版本中毕业日期最近的一条成为最高学历，随本次数据一起保存
     *
     * @param helper           教育经历
     * @param personId         人员
     * @param objectCollection 待保存的数据
     * @param oldDy            取消最高学历的数据
     */
    public static void closeHighestDegree(HRBaseServiceHelper helper, long personId, DynamicObjectCollection objectCollection,
                                          DynamicObject oldDy) {
        DynamicObject[] others = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("person", "=", personId),
                new QFilter("iscurrentversion", "=", "1"), new QFilter("id", "!=", oldDy.getPkValue())});
        DynamicObject latest = null;
        // Keeps the row with the latest gradutiondate; a dated row beats an undated one, and if
        // none has a date the first row is kept. Example: dates null, 2018 and 2020 choose the
        // 2020 row.
        for (DynamicObject other : others) {
            if (latest == null || (other.getDate("gradutiondate") != null && (latest.getDate("gradutiondate") == null
                    || other.getDate("gradutiondate").after(latest.getDate("gradutiondate"))))) {
                latest = other;
            }
        }
        // When the person has no other current record, nothing is added.
        if (latest != null) {
            latest.set("ishighestdegree", "1");
            objectCollection.add(latest);
        }
    }
    /**
     * 日期字段的可选范围：不允许未来日期时，最大可选今天（includeToday）或昨天
     *
     * @param view         页面
     * @param key          日期字段
     * @param allowFuture  是否允许未来日期
     * @param includeToday 是否可选今天
     */
    public static void setDateLimit(IFormView view, String key, boolean allowFuture, boolean includeToday) {
        // Allowing future dates, or a control that is not a date edit, means no limit is set.
        if (allowFuture || !(view.getControl(key) instanceof DateEdit)) {
            return;
        }
        // The limit is HspmDateUtils.getLastSecond, or that instant minus 24 hours when today is
        // excluded.
        Date today = HspmDateUtils.getLastSecond();
        ((DateEdit) view.getControl(key)).setMaxDate(includeToday ? today
                : Date.from(today.toInstant().minus(1, ChronoUnit.DAYS)));
    }

    /**
     * 参加工作日期晚于今天时提示，返回 true
     *
     * @param key  参加工作日期字段
     * @param view 页面
     */
    public static boolean checkWorkage(String key, IFormView view) {
        // A key the form does not define is treated as empty instead of being read from the model,
        // so the check passes on forms without this field.
        Object date = view.getModel().getDataEntityType().getAllFields().containsKey(key) ? view.getModel().getValue(key) : null;
        if (date instanceof Date && ((Date) date).after(HspmDateUtils.getLastSecond())) {
            view.showTipNotification(ResManager.loadKDString("参加工作日期应早于当前日期。", "BusinessUtils_1",
                    "hr-hspm-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 身高（hrpi_pernontsprop-height）为负数时提示，返回 true
     */
    public static boolean checkHeight(IFormView view) {
        String key = "hrpi_pernontsprop-height";
        Object height = view.getModel().getDataEntityType().getAllFields().containsKey(key) ? view.getModel().getValue(key) : null;
        // Any numeric type is compared through its decimal text; zero is allowed and only values
        // below zero, e.g. -1, raise the tip.
        if (height instanceof Number && new BigDecimal(height.toString()).signum() < 0) {
            view.showTipNotification(ResManager.loadKDString("“身高”应为非负数。", "BusinessUtils_2",
                    "hr-hspm-formplugin"));
            return true;
        }
        return false;
    }
}
