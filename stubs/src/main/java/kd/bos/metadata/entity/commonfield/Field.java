/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

/** A field of a form drawn at runtime: its key and the properties set on it. */
public class Field<T> extends EntityItem<T> {
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private String id;

    public void set(String name, Object value) {
        // A LocaleString value is stored as its toString text here, so only one language of a name
        // or empty text is kept, unlike the platform's field, which holds the LocaleString itself.
        properties.put(name, value instanceof LocaleString ? value.toString() : value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(LocaleString name) {
        set("name", name);
    }

    public void setMustInput(boolean mustInput) {
        set("mustInput", mustInput);
    }

    public void setEmptyText(LocaleString emptyText) {
        set("emptyText", emptyText);
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
    }

    public void setDisplayStyle(int displayStyle) {
        set("displayStyle", displayStyle);
    }

    public void setDisplayProp(String displayProp) {
        set("displayProp", displayProp);
    }

    public void setEditSearchProp(String editSearchProp) {
        set("editSearchProp", editSearchProp);
    }

    public void setViewDetail(boolean viewDetail) {
        set("viewDetail", viewDetail);
    }

    public void setAllowAutoList(boolean allowAutoList) {
        set("allowAutoList", allowAutoList);
    }

    public void setCacheLookUpList(boolean cacheLookUpList) {
        set("cacheLookUpList", cacheLookUpList);
    }

    public void setFieldName(String fieldName) {
        set("fieldName", fieldName);
    }

    public void setLableHyperlink(boolean lableHyperlink) {
        set("lableHyperlink", lableHyperlink);
    }

    public void setOrgFuncs(String orgFuncs) {
        set("orgFuncs", orgFuncs);
    }

    public void setMaxLength(int maxLength) {
        set("maxLength", maxLength);
    }

    public void setMinLength(int minLength) {
        set("minLength", minLength);
    }

    public void setMutiLine(boolean mutiLine) {
        set("mutiLine", mutiLine);
    }

    public void setDefValue(String defValue) {
        set("defValue", defValue);
    }

    public void setValidateRule(boolean validateRule) {
        set("validateRule", validateRule);
    }

    public void setDataScope(String dataScope) {
        set("dataScope", dataScope);
    }

    public void setZeroShow(boolean zeroShow) {
        set("zeroShow", zeroShow);
    }

    public void setPrecision(int precision) {
        set("precision", precision);
    }

    public void setScale(int scale) {
        set("scale", scale);
    }

    public void setMaxDate(String maxDate) {
        set("maxDate", maxDate);
    }

    public void setShowStyle(int showStyle) {
        set("showStyle", showStyle);
    }

    public void setSimpleModeId(boolean simpleModeId) {
        set("simpleModeId", simpleModeId);
    }

    public void setItems(List<ComboItem> items) {
        set("items", items);
    }
}
