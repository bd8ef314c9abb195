/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.FieldProp;

/** A column of a report list: its field key, caption, field type and what else the caller sets. */
public class ReportColumn extends AbstractReportColumn {
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private String fieldKey;
    private LocaleString caption;
    private String fieldType;
    private ColumnStyle style;

    /** A base data column of the entity. */
    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setEntityId(entityId);
        return column;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public ColumnStyle getStyle() {
        return style;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public void setEntityId(String entityId) {
        settings.put("entityId", entityId);
    }

    public void setCheckBoxReportShowStyle(int showStyle) {
        settings.put("checkBoxShowStyle", showStyle);
    }

    public void setFieldProperty(FieldProp property) {
        settings.put("fieldProperty", property.getClass().getSimpleName());
    }

    public void setPicture(boolean picture) {
        settings.put("picture", picture);
    }

    public void setScale(int scale) {
        settings.put("scale", scale);
    }

    /** What else was set on the column (entity, scale, show style...). */
    public Map<String, Object> settings() {
        return settings;
    }
}
