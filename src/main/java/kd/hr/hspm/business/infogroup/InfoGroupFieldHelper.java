package kd.hr.hspm.business.infogroup;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;

/**
 * 信息组字段的属性
 */
public class InfoGroupFieldHelper {

    /**
     * 字段是否必录（实体字段的必录设置）
     *
     * @param property 实体字段
     */
    public static boolean getMustInput(IDataEntityProperty property) {
        return property instanceof FieldProp && ((FieldProp) property).isMustInput();
    }
}
