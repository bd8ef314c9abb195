/*
 * Holds the field layout of one mobile card. Each slot is a fixed FieldDTO created along with the
 * card. The time line is a list of start/end field pairs, filled through its getter because it has
 * no setter.
 */
package kd.sdk.hr.hspm.common.dto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;

/**
 * 移动端卡片的字段配置：标题、括号、标签、内容字段与时间轴（开始字段, 结束字段）
 */
public class CardDrawDTO {

    /**
     * 当前卡片已画出的字段，同一字段在一张卡片上只画一次
     */
    public Set<String> usedFieldSet = new HashSet<>();

    /**
     * The slots are final and created up front, so the getters never return null.
     */
    private final FieldDTO titleField = new FieldDTO();

    private final FieldDTO bracketField = new FieldDTO();

    private final FieldDTO tagField = new FieldDTO();

    private final FieldDTO contentField = new FieldDTO();

    private final List<Tuple<String, String>> timeLineField = new ArrayList<>();

    public FieldDTO getTitleField() {
        return titleField;
    }

    public FieldDTO getBracketField() {
        return bracketField;
    }

    public FieldDTO getTagField() {
        return tagField;
    }

    public FieldDTO getContentField() {
        return contentField;
    }

    public List<Tuple<String, String>> getTimeLineField() {
        return timeLineField;
    }

    /**
     * 反序列化（如 JSON 复制卡片配置）时取回各位置的字段
     */
    public void setTitleField(FieldDTO field) {
        // These setters merge into the existing slot instead of replacing it, so calling one twice
        // keeps the fields from both calls.
        titleField.getFields().addAll(field.getFields());
    }

    public void setBracketField(FieldDTO field) {
        bracketField.getFields().addAll(field.getFields());
    }

    public void setTagField(FieldDTO field) {
        tagField.getFields().addAll(field.getFields());
    }

    public void setContentField(FieldDTO field) {
        contentField.getFields().addAll(field.getFields());
    }
}
