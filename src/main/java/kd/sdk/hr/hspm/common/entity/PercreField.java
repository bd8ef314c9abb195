/*
 * Holds, per certificate type, the background image URLs for both card faces on PC and mobile,
 * plus the set of fields shown. All values are fixed at construction.
 */
package kd.sdk.hr.hspm.common.entity;

import java.util.Set;

/**
 * 证件类型的卡面：PC 端与移动端的人像面、国徽面背景图，以及该证件类型展示的字段
 */
public class PercreField {

    private final String faceUrl;

    private final String reverseUrl;

    private final String mobileFaceUrl;

    private final String mobileReverseUrl;

    /**
     * The set is kept as passed, not copied; the getter returns that same instance.
     */
    private final Set<String> fieldSet;

    /**
     * Any argument may be null; the subclass passes null for both mobile URLs.
     */
    public PercreField(String faceUrl, String reverseUrl, String mobileFaceUrl, String mobileReverseUrl, Set<String> fieldSet) {
        this.faceUrl = faceUrl;
        this.reverseUrl = reverseUrl;
        this.mobileFaceUrl = mobileFaceUrl;
        this.mobileReverseUrl = mobileReverseUrl;
        this.fieldSet = fieldSet;
    }

    /**
     * PC 端人像面背景图
     */
    public String getFaceUrl() {
        return faceUrl;
    }

    /**
     * PC 端国徽面背景图
     */
    public String getReverseUrl() {
        return reverseUrl;
    }

    /**
     * 移动端人像面背景图
     */
    public String getMobileFaceUrl() {
        return mobileFaceUrl;
    }

    /**
     * 移动端国徽面背景图
     */
    public String getMobileReverseUrl() {
        return mobileReverseUrl;
    }

    /**
     * 该证件类型展示的字段
     */
    public Set<String> getFieldSet() {
        return fieldSet;
    }
}
