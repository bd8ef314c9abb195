/*
 * Collects the field configurations of each card region. Every setter appends to what is already
 * there rather than replacing it, so calling the same setter twice accumulates fields in call
 * order.
 */
package kd.sdk.hr.hspm.common.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 卡片各区域的字段配置（每个字段一个 map：number、type、displayname、pnumber、formid），按字段逐个设入，设入的追加在已有字段之后
 */
public class CardViewVo {

    /**
     * Each region list is null until its setter is first called, so a getter can return null.
     */
    private List<Map<String, Object>> timeFields;

    private List<Map<String, Object>> headFields;

    private List<Map<String, Object>> textFields;

    private List<Map<String, Object>> contentFields;

    private List<Map<String, Object>> attachFields;

    public List<Map<String, Object>> getTimeFields() {
        return timeFields;
    }

    public void setTimeFields(List<Map<String, Object>> timeFields) {
        this.timeFields = append(this.timeFields, timeFields);
    }

    public List<Map<String, Object>> getHeadFields() {
        return headFields;
    }

    public void setHeadFields(List<Map<String, Object>> headFields) {
        this.headFields = append(this.headFields, headFields);
    }

    public List<Map<String, Object>> getTextFields() {
        return textFields;
    }

    public void setTextFields(List<Map<String, Object>> textFields) {
        this.textFields = append(this.textFields, textFields);
    }

    public List<Map<String, Object>> getContentFields() {
        return contentFields;
    }

    public void setContentFields(List<Map<String, Object>> contentFields) {
        this.contentFields = append(this.contentFields, contentFields);
    }

    public List<Map<String, Object>> getAttachFields() {
        return attachFields;
    }

    public void setAttachFields(List<Map<String, Object>> attachFields) {
        this.attachFields = append(this.attachFields, attachFields);
    }

    /**
     * On the first call a new list is created and the given elements are copied in, so the
     * caller's list itself is never stored. Later calls add to the existing list in place. For
     * example, setHeadFields([a]) and then setHeadFields([b]) leave [a, b]. A null added list
     * makes addAll throw. The getters return this live list, so changes made through them show up
     * here.
     */
    private static List<Map<String, Object>> append(List<Map<String, Object>> fields, List<Map<String, Object>> added) {
        List<Map<String, Object>> all = fields == null ? new ArrayList<>() : fields;
        all.addAll(added);
        return all;
    }
}
