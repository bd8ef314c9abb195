/*
 * Gathers small helpers for the personnel file pages: checks against the far-future date,
 * ID-number parsing, permission checks that can cancel a click, lookup of the in-process approval
 * bill for the page's person, and value comparison for change detection. customObjectEquals runs
 * both sides through comparable so that dates, numbers, reference data and blank text compare as
 * strings.
 */
package kd.sdk.hr.hspm.common.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;

/**
 * 通用工具
 */
public class CommonUtil {

    /**
     * 最大日期 9999-12-31，表示“至今”或长期有效
     */
    public static final LocalDate MAX_DATE = LocalDate.of(9999, 12, 31);

    /**
     * 日期是否为最大日期（按天比较）
     */
    public static boolean getMaxDate(Date date) {
        // The date is turned into a local day in the system zone, so any time on the max day
        // counts, a later day also counts, and null is false.
        return date != null && !date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().isBefore(MAX_DATE);
    }

    /**
     * 整行展示的长文本字段，展示时去掉换行
     */
    public static List<String> fullLineField() {
        return Collections.singletonList("description");
    }

    /**
     * 以分隔符连接，列表为空时为空串
     */
    public static String listToString(List<String> list, char separator) {
        return list == null ? "" : String.join(String.valueOf(separator), list);
    }

    /**
     * 值是否为空：null 或空白文本
     */
    public static boolean objIsEmpty(Object obj) {
        // Only text is checked for blankness; a number, date or other object counts as not empty,
        // even zero.
        return obj == null || obj instanceof CharSequence && obj.toString().trim().isEmpty();
    }

    /**
     * 当前用户是否拥有实体的权限项
     */
    public static boolean hasPerm(String entityNum, String permItemId) {
        return PermUtil.hasPerm(entityNum, permItemId);
    }

    /**
     * 当前用户是否拥有应用下实体的权限项
     *
     * @param entityNum  实体
     * @param permItemId 权限项
     * @param appId      应用
     * @param view       当前页面
     */
    public static boolean hasPerm(String entityNum, String permItemId, String appId, IFormView view) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNum, permItemId);
    }

    /**
     * 点击前校验当前页面实体的权限项，无权限时提示并取消点击
     *
     * @param view       当前页面
     * @param permItemId 权限项
     * @param evt        点击前事件
     * @param permType   发起校验的页面：0 弹窗，1 卡片页，2 表单页
     * @return 是否有权限
     */
    public static boolean permShowClickError(IFormView view, String permItemId, BeforeClickEvent evt, String permType) {
        if (hasPerm(view.getEntityId(), permItemId)) {
            return true;
        }
        // The message is loaded through ResManager in the hr-hspm-common resource; cancelling the
        // event stops the click from going ahead.
        view.showErrorNotification(ResManager.loadKDString("无该操作的权限，请联系管理员。", "CommonUtil_0", "hr-hspm-common"));
        evt.setCancel(true);
        return false;
    }

    /**
     * 18 位身份证号中的出生日期
     */
    public static Date getBirthDayFromIdCard(String idCard) {
        // Characters at indexes 6 to 13 are parsed as yyyyMMdd; a shorter string or digits that
        // are not a real date throw. The day is taken at midnight in the system zone.
        LocalDate birthday = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        return Date.from(birthday.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 18 位身份证号中的性别：第 17 位为奇数是 1（男），偶数是 2（女）
     */
    public static int getSexFromIdCard(String idCard) {
        // Index 16 is the 17th character; its digit's parity picks the code, e.g. 3 gives 1 and 4
        // gives 2.
        return (idCard.charAt(16) - '0') % 2 == 1 ? 1 : 2;
    }

    /**
     * 18 位身份证号的持有人到今天的周岁
     */
    public static int getAgeForIdCard(String idCard) {
        LocalDate birthday = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        // Period counts completed years only, so the age rises on the birthday itself, not before.
        return Period.between(birthday, LocalDate.now()).getYears();
    }

    /**
     * 页面的人员（页面参数 person）是否有流程中的信息审批单，有时不能再新增
     */
    public static boolean existAuditingEntry(IFormView view) {
        Long personId = HRJSONUtils.getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("person"));
        // A missing or zero person id returns false without querying approval bills.
        return personId != null && personId != 0L && ApprovalHelper.getInProcessWorkFlowBill(personId) != null;
    }

    /**
     * 两个值是否相同：日期按格式比较，数字按数值比较，基础资料（含缓存中的基础资料）按 id 比较，空值与空文本相同；
     * 一方为日期而另一方为数字时，数字为毫秒数（页面缓存中的日期）
     *
     * @param left        值
     * @param right       值
     * @param datePattern 日期格式，如 yyyy-MM-dd
     */
    public static boolean customObjectEquals(Object left, Object right, String datePattern) {
        // Each side is normalised with the other as context, so a Long beside a Date becomes a
        // date; e.g. BigDecimal 1.50 and Double 1.5 both become "1.5", and null equals "  ".
        return Objects.equals(comparable(left, right, datePattern), comparable(right, left, datePattern));
    }

    /**
     * Reference data is reduced to its primary key (DynamicObject) or its id entry (Map from the
     * page cache) before the type checks below.
     */
    private static String comparable(Object value, Object other, String datePattern) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof Map) {
            value = ((Map<?, ?>) value).get("id");
        }
        // A number is read as epoch milliseconds only when the other side is a date; two numbers
        // stay numeric.
        if (value instanceof Number && other instanceof Date) {
            value = new Date(((Number) value).longValue());
        }
        if (value instanceof Date) {
            // The pattern sets the precision: with yyyy-MM-dd, two times on the same day compare
            // equal.
            return new SimpleDateFormat(datePattern).format((Date) value);
        }
        if (value instanceof Number) {
            // stripTrailingZeros removes scale, so 10.00 and 10 both give "10"; toPlainString
            // avoids exponent form.
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        // Blank text and null both become null, so they compare equal.
        return objIsEmpty(value) ? null : value.toString();
    }

    /**
     * 两个 id 列表是否有相同的元素（不计顺序与重复）；两者都为空时相同
     */
    public static boolean listEquals(List<Long> left, List<Long> right) {
        Set<Long> leftSet = left == null ? new HashSet<>() : new HashSet<>(left);
        Set<Long> rightSet = right == null ? new HashSet<>() : new HashSet<>(right);
        // Example: [1, 2, 2] and [2, 1] are equal; null and an empty list are equal.
        return leftSet.equals(rightSet);
    }

    /**
     * 人员当前流程中的信息审批单，没有时为空数组
     */
    public static DynamicObject[] getCurrentEntry(Long personId) {
        DynamicObject bill = ApprovalHelper.getInProcessWorkFlowBill(personId);
        return bill == null ? new DynamicObject[0] : new DynamicObject[]{bill};
    }

    /**
     * 人员流程中的信息审批单（页面参数 person），没有时为空数组
     */
    public static DynamicObject[] getCurrentEntry(IFormView view) {
        Long personId = HRJSONUtils.getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("person"));
        return personId == null || personId == 0L ? new DynamicObject[0] : getCurrentEntry(personId);
    }

    /**
     * 字段（属性简单类名）是否为该基础资料类或其子类
     */
    public static boolean isBaseDataType(Class baseDataClass, String classSimpleName) {
        FieldTypeEnum fieldType = FieldTypeEnum.getFieldTypeBySimpleCode(classSimpleName);
        Class fieldClass = fieldType == null ? null : FieldTypeEnum.getTypeClassObject(fieldType.getCode());
        // An unknown simple name, a type without a class, or a null base class gives false; the
        // same class or a subclass gives true.
        return baseDataClass != null && fieldClass != null && baseDataClass.isAssignableFrom(fieldClass);
    }
}
