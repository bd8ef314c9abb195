package kd.hr.hspm.formplugin.web.schedule.utils;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;

/**
 * 动态面板：运行时字段的属性
 */
public class DynamicPanelUtils {

    /**
     * 把移动端页面动态画出的字段按其属性类型注册为实体的属性（实体已有的、附件面板不注册）
     *
     * @param mainType       页面实体（克隆后的）
     * @param drawFormFields 页面要画的字段
     * @param pageCache      页面缓存
     */
    public static void registMobileDynamicProps(MainEntityType mainType, List<DrawFormFieldDto> drawFormFields,
                                                IPageCache pageCache) {
        for (DrawFormFieldDto field : drawFormFields) {
            if (mainType.getProperties().containsKey(field.getField()) || field.getClassSimpleName() == null
                    || "AttachmentProp".equals(field.getClassSimpleName())) {
                continue;
            }
            DynamicProperty property;
            try {
                property = (DynamicProperty) Class.forName("kd.bos.entity.property." + field.getClassSimpleName())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException exp) {
                throw new KDException(exp, new ErrorCode("registMobileDynamicProps", exp.getMessage()));
            }
            property.setName(field.getField());
            if (field.getName() != null) {
                property.setDisplayName(new LocaleString(field.getName()));
            }
            if (property instanceof BasedataProp) {
                ((BasedataProp) property).setBaseEntityId(field.getBaseEntityId());
            }
            mainType.registerSimpleProperty(property);
        }
    }
}
