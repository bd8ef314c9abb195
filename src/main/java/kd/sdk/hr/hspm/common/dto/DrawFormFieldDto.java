package kd.sdk.hr.hspm.common.dto;

import java.util.List;

import kd.bos.metadata.entity.commonfield.ComboItem;

/**
 * 动态绘制的字段：字段标识、名称、属性类型与控件设置（设置方法可链式调用）
 */
public class DrawFormFieldDto implements Cloneable {

    private String field;
    private String name;
    private String alias;
    private String classSimpleName;
    private String baseEntityId;
    private List<ComboItem> comboItemList;
    private int displayStyle;
    private boolean fireUptEvt;
    private boolean hasEmptyText;
    private boolean isAudit;
    private String lock;
    private int maxCount;
    private String maxSize;
    private String minSize;
    private boolean mustInput;
    private String origPageId;
    private int precision;
    private int scale;
    private boolean fullLine;
    private String width;
    private String height;

    public String getField() {
        return field;
    }

    public DrawFormFieldDto setField(String field) {
        this.field = field;
        return this;
    }

    public String getName() {
        return name;
    }

    public DrawFormFieldDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getAlias() {
        return alias;
    }

    public DrawFormFieldDto setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public String getClassSimpleName() {
        return classSimpleName;
    }

    public DrawFormFieldDto setClassSimpleName(String classSimpleName) {
        this.classSimpleName = classSimpleName;
        return this;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DrawFormFieldDto setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        return this;
    }

    public List<ComboItem> getComboItemList() {
        return comboItemList;
    }

    public DrawFormFieldDto setComboItemList(List<ComboItem> comboItemList) {
        this.comboItemList = comboItemList;
        return this;
    }

    public int getDisplayStyle() {
        return displayStyle;
    }

    public DrawFormFieldDto setDisplayStyle(int displayStyle) {
        this.displayStyle = displayStyle;
        return this;
    }

    public boolean isFireUptEvt() {
        return fireUptEvt;
    }

    public DrawFormFieldDto setFireUptEvt(boolean fireUptEvt) {
        this.fireUptEvt = fireUptEvt;
        return this;
    }

    public boolean hasEmptyText() {
        return hasEmptyText;
    }

    public DrawFormFieldDto setHasEmptyText(boolean hasEmptyText) {
        this.hasEmptyText = hasEmptyText;
        return this;
    }

    public boolean isIsAudit() {
        return isAudit;
    }

    public DrawFormFieldDto setIsAudit(boolean isAudit) {
        this.isAudit = isAudit;
        return this;
    }

    public String getLock() {
        return lock;
    }

    public DrawFormFieldDto setLock(String lock) {
        this.lock = lock;
        return this;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public DrawFormFieldDto setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public String getMaxSize() {
        return maxSize;
    }

    public DrawFormFieldDto setMaxSize(String maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public String getMinSize() {
        return minSize;
    }

    public DrawFormFieldDto setMinSize(String minSize) {
        this.minSize = minSize;
        return this;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public DrawFormFieldDto setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        return this;
    }

    public String getOrigPageId() {
        return origPageId;
    }

    public DrawFormFieldDto setOrigPageId(String origPageId) {
        this.origPageId = origPageId;
        return this;
    }

    public int getPrecision() {
        return precision;
    }

    public DrawFormFieldDto setPrecision(int precision) {
        this.precision = precision;
        return this;
    }

    public int getScale() {
        return scale;
    }

    public DrawFormFieldDto setScale(int scale) {
        this.scale = scale;
        return this;
    }

    public boolean isFullLine() {
        return fullLine;
    }

    public DrawFormFieldDto setFullLine(boolean fullLine) {
        this.fullLine = fullLine;
        return this;
    }

    public String getWidth() {
        return width;
    }

    public DrawFormFieldDto setWidth(String width) {
        this.width = width;
        return this;
    }

    public String getHeight() {
        return height;
    }

    public DrawFormFieldDto setHeight(String height) {
        this.height = height;
        return this;
    }

    /**
     * 是否可编辑：不可编辑的字段在修改时锁定（edit），可编辑的不锁定
     */
    public DrawFormFieldDto setLock(boolean isEdit) {
        this.lock = isEdit ? "" : "edit";
        return this;
    }

    /**
     * 浅复制：按证件类型改写字段标识时不影响原字段
     */
    @Override
    public DrawFormFieldDto clone() throws CloneNotSupportedException {
        return (DrawFormFieldDto) super.clone();
    }

    /**
     * 页签配置中的值（文本或数值），空时为 null
     */
    public DrawFormFieldDto setName(Object name) {
        return setName(name == null ? null : String.valueOf(name));
    }

    public DrawFormFieldDto setMaxSize(Object maxSize) {
        return setMaxSize(maxSize == null ? null : String.valueOf(maxSize));
    }

    public DrawFormFieldDto setMinSize(Object minSize) {
        return setMinSize(minSize == null ? null : String.valueOf(minSize));
    }
}
