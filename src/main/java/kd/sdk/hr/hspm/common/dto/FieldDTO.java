/*
 * Collects in insertion order the fields for one card position; getFields returns the live list,
 * so callers' edits change it.
 */
package kd.sdk.hr.hspm.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡片上一类位置（标题、括号、标签、内容）要展示的字段：全名“实体.字段”或 LabelAp
 */
public class FieldDTO {

    private final List<Object> fields = new ArrayList<>();

    /**
     * 加入字段，如 hrpi_peraddress.addresstype
     */
    public void addField(Object field) {
        fields.add(field);
    }

    public List<Object> getFields() {
        return fields;
    }
}
