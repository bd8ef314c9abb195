/*
 * Checks that a phone number, personal email or credential number is not already held by another
 * record. The result is a Tuple: TRUE with a null message when the value is free, or FALSE with a
 * localized message. Contact checks go through check on the contact entity and exclude the given
 * person; credential checks query the credential entity and exclude the given record id. An empty
 * value passes without any query, and every other path ends in unused.
 */
package kd.hr.hspm.business.util;

import java.text.MessageFormat;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 唯一性校验：联系方式、证件号码不能被其他人员使用
 */
public class UniquenessCheckUtil {

    /**
     * Query helpers are built once per class load, one for each entity that is queried.
     */
    private static final HRBaseServiceHelper PERCONTACT_HELPER = new HRBaseServiceHelper("hrpi_percontact");

    private static final HRBaseServiceHelper PERCRE_HELPER = new HRBaseServiceHelper("hrpi_percre");

    /**
     * 手机号码是否未被其他人员使用（当前版本、生效的数据）
     *
     * @param personId  当前人员
     * @param phone     手机号码
     * @param showValue 提示中是否带出号码
     * @return item1 为 false 时 item2 为提示
     */
    public static Tuple<Boolean, String> checkPhone(Long personId, String phone, boolean showValue) {
        // The localized label becomes the field name in the conflict message.
        return check(personId, "phone", phone, ResManager.loadKDString("手机号码", "UniquenessCheckUtil_0", "hr-hspm-business"), showValue);
    }

    /**
     * 个人邮箱是否未被其他人员使用
     */
    public static Tuple<Boolean, String> checkPerEmail(Long personId, String perEmail, boolean showValue) {
        return check(personId, "peremail", perEmail, ResManager.loadKDString("个人邮箱", "UniquenessCheckUtil_1", "hr-hspm-business"), showValue);
    }

    /**
     * 同一证件类型下证件号码是否未被其他证件记录使用
     *
     * @param percreId          当前证件记录
     * @param credentialstypeId 证件类型
     * @param number            证件号码
     * @param showValue         提示中是否带出号码
     * @return item1 为 false 时 item2 为提示
     */
    public static Tuple<Boolean, String> checkCardNo(long percreId, long credentialstypeId, String number, boolean showValue) {
        // An empty number is never a conflict, so no query is made.
        if (HRStringUtils.isEmpty(number)) {
            return new Tuple<>(Boolean.TRUE, null);
        }
        // Java picks this overload for primitive long arguments and the Long overload for boxed
        // ones, so the argument types decide the filter; this one compares credentialstype.id and
        // current version, without a datastatus condition.
        QFilter filter = new QFilter("number", "=", number).and(new QFilter("credentialstype.id", "=", credentialstypeId))
                .and(new QFilter("id", "!=", percreId)).and(new QFilter("iscurrentversion", "=", "1"));
        return unused(PERCRE_HELPER, filter, cardNoName(), number, showValue);
    }

    private static Tuple<Boolean, String> check(Long personId, String field, String value, String fieldName, boolean showValue) {
        if (HRStringUtils.isEmpty(value)) {
            return new Tuple<>(Boolean.TRUE, null);
        }
        // The value is compared on the given column of the contact entity, e.g. phone or peremail.
        QFilter filter = new QFilter(field, "=", value);
        // The person's own rows are excluded, so keeping one's own number passes; only
        // current-version rows with datastatus 1 count.
        filter.and(new QFilter("person.id", "!=", personId)).and(new QFilter("iscurrentversion", "=", "1")).and(new QFilter("datastatus", "=", "1"));
        return unused(PERCONTACT_HELPER, filter, fieldName, value, showValue);
    }

    /**
     * 证件号码是否未被同类型的其他证件使用（当前版本、生效的数据）
     *
     * @param percreId          当前证件（新增时为 0）
     * @param credentialsTypeId 证件类型
     * @param number            证件号码
     * @param showValue         提示中是否带出号码
     * @return item1 为 false 时 item2 为提示
     */
    public static Tuple<Boolean, String> checkCardNo(Long percreId, Long credentialsTypeId, String number, boolean showValue) {
        if (HRStringUtils.isEmpty(number)) {
            return new Tuple<>(Boolean.TRUE, null);
        }
        // The credential type is compared directly by id, and the record's own id is excluded; for
        // a new record with id 0, every matching row counts.
        QFilter filter = new QFilter("number", "=", number).and(new QFilter("credentialstype", "=", credentialsTypeId))
                .and(new QFilter("id", "!=", percreId)).and(new QFilter("iscurrentversion", "=", "1")).and(new QFilter("datastatus", "=", "1"));
        return unused(PERCRE_HELPER, filter, cardNoName(), number, showValue);
    }

    private static String cardNoName() {
        return ResManager.loadKDString("证件号码", "UniquenessCheckUtil_4", "hr-hspm-business");
    }

    /**
     * 没有数据符合条件时未被使用；否则 item2 为“某字段已被其他人员使用”的提示
     */
    private static Tuple<Boolean, String> unused(HRBaseServiceHelper helper, QFilter filter, String fieldName, String value, boolean showValue) {
        // Only the id of one row is read; any matching row at all means the value is taken.
        if (helper.queryOne("id", filter) == null) {
            return new Tuple<>(Boolean.TRUE, null);
        }
        // MessageFormat puts the label in {0}; only the showValue form also quotes the value
        // itself in {1}.
        String message = showValue
                ? MessageFormat.format(ResManager.loadKDString("{0}“{1}”已被其他人员使用，请修改。", "UniquenessCheckUtil_2", "hr-hspm-business"), fieldName, value)
                : MessageFormat.format(ResManager.loadKDString("{0}已被其他人员使用，请修改。", "UniquenessCheckUtil_3", "hr-hspm-business"), fieldName);
        return new Tuple<>(Boolean.FALSE, message);
    }
}
