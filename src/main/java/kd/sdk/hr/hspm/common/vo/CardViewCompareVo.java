/*
 * Holds, for each card region (time axis, head, labels, content, attachments), a comma-separated
 * string of field keys. The values are set only through the constructors, since there are no
 * setters.
 */
package kd.sdk.hr.hspm.common.vo;

/**
 * 卡片各区域展示的字段（逗号分隔的字段标识）：时间轴、头部、标签、内容、附件
 */
public class CardViewCompareVo {

    private String timeFields;

    private String headFields;

    private String textFields;

    private String contentFields;

    private String attachFields;

    public CardViewCompareVo(String timeFields, String headFields, String textFields, String contentFields, String attachFields) {
        this.timeFields = timeFields;
        this.headFields = headFields;
        this.textFields = textFields;
        this.contentFields = contentFields;
        this.attachFields = attachFields;
    }

    /**
     * 无时间轴、无附件的卡片
     */
    public CardViewCompareVo(String headFields, String textFields, String contentFields) {
        // Leaves timeFields and attachFields null, so readers must treat null as a region with no
        // fields.
        this(null, headFields, textFields, contentFields, null);
    }

    public String getTimeFields() {
        return timeFields;
    }

    public String getHeadFields() {
        return headFields;
    }

    public String getTextFields() {
        return textFields;
    }

    public String getContentFields() {
        return contentFields;
    }

    public String getAttachFields() {
        return attachFields;
    }
}
