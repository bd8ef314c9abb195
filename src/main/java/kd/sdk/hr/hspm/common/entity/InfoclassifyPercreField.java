/*
 * Builds a card face with PC images only; the mobile image getters of this subclass return null.
 */
package kd.sdk.hr.hspm.common.entity;

import java.util.Set;

/**
 * 信息分类个人证件的证件类型配置：人像面、国徽面背景图与该证件类型展示的字段
 */
public class InfoclassifyPercreField extends PercreField {

    public InfoclassifyPercreField(String faceUrl, String reverseUrl, Set<String> fieldSet) {
        super(faceUrl, reverseUrl, null, null, fieldSet);
    }
}
