/*
 * Reads the option list of a combo field from the entity's runtime metadata and turns each option
 * into a ComboItem of name and value. Both methods look the field up the same way and return
 * nothing (null or an empty list) when the field is not a combo field.
 */
package kd.sdk.hr.hspm.common.utils;

import java.util.List;
import java.util.ArrayList;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 下拉字段的选项
 */
public class ComboItemUtil {

    /**
     * 下拉字段中值为 value 的选项，无此选项时为 null
     *
     * @param entityId 实体标识
     * @param field    下拉字段
     * @param value    选项值
     */
    public static ComboItem findByVaue(String entityId, String field, String value) {
        // A field key with no entry gives null here, which fails the instanceof check below, so an
        // unknown field is treated like a non-combo field.
        IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(entityId).getAllFields().get(field);
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                // The first match is returned; equals is called on the option value, so a null
                // value never matches.
                if (item.getValue().equals(value)) {
                    return new ComboItem(item.getName(), item.getValue());
                }
            }
        }
        return null;
    }

    /**
     * 下拉字段的全部选项，非下拉字段时为空
     *
     * @param entityId 实体标识
     * @param field    下拉字段
     */
    public static List<ComboItem> getComboItem(String entityId, String field) {
        List<ComboItem> items = new ArrayList<>();
        IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(entityId).getAllFields().get(field);
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                items.add(new ComboItem(item.getName(), item.getValue()));
            }
        }
        return items;
    }
}
