/*
 * Static factories that turn a metadata field and its column configuration into a report column.
 * createColumnByType picks a factory from the field's class and returns null for null or unhandled
 * field types. Text columns come only from calling createTextColumn directly. Every factory goes
 * through setReportColumnValue, which sets the field key, caption and alignment, before the
 * factory applies its own field type and type-specific settings.
 */
package kd.hr.hspm.formplugin.web.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.hr.hspm.common.constants.report.enums.AlignTypeEnum;

public class CreateReportColumn {
    /**
     * @param property 属性实体
     * @param mapKey   字段标识
     * @param mapValue 列对象（通常来自配置）
     */
    public static ReportColumn createColumnByType(EntityItem<?> property,
                                                  String mapKey,
                                                  DynamicObject mapValue) {
        // A null field yields null, so callers must handle a missing column.
        if (property == null) {
            return null;
        }
        // Stays null for field types not listed below, and that null is returned to the caller.
        ReportColumn column = null;
        if (property instanceof ComboField) {
            ComboField comboField = (ComboField) property;
            List<ComboItem> comboItemList = comboField.getItems();
            column = createComboColumn(mapValue, mapKey, comboItemList);
        } else if (property instanceof CheckBoxField) {
            column = createCheckBoxColumn(mapValue, mapKey);
        } else if (property instanceof BasedataField) {
            // The basedata field holds only the base entity's id, so its number is looked up and
            // passed as the column's entity.
            String basePage = MetadataDao.getNumberById(((BasedataField) property).getBaseEntityId());
            column = createBasedataColumn(mapValue, mapKey, basePage);
        } else if (property instanceof DateField) {
            column = createDateColumn(mapValue, mapKey);
        } else if (property instanceof PictureField) {
            column = createPictureColumn(mapValue, mapKey);
        } else if (property instanceof AdminDivisionField) {
            column = createAdminDivisionColumn(mapValue, mapKey);
        }
        else if (property instanceof DecimalField) {
            // integer是decimal的子类型
            if (property instanceof IntegerField) {
                column = createIntegerColumn(mapValue, mapKey);
            } else {
                column = createDecimalColumn(mapValue, mapKey);
            }
        }
        return column;
    }

    /**
     * 设置属性
     */
    public static void setReportColumnValue(ReportColumn column,
                                            DynamicObject columnDy, String fieldKey) {
        column.setFieldKey(fieldKey);
        // Without a configuration object, the caption falls back to the literal "id" and no
        // alignment style is applied.
        if (columnDy == null) {
            column.setCaption(new LocaleString("id"));
            return;
        }
        column.setCaption(new LocaleString(columnDy.getString("displayalias")));
        // 设置对齐方式
        AlignTypeEnum alignType = AlignTypeEnum.TYPE_CACHE.get(columnDy.getString("aligntype"));
        if (alignType != null) {
            ColumnStyle style = new ColumnStyle();
            style.setTextAlign(alignType.getStyle());
            column.setStyle(style);
        }
    }

    /**
     * 文本类型
     */
    public static ReportColumn createTextColumn(DynamicObject columnDy, String fieldKey, String id) {
        ReportColumn column = new ReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("text");
        column.setEntityId(id);
        return column;
    }

    /**
     * 布尔类型
     * 0-图标，1-文字
     */
    public static ReportColumn createCheckBoxColumn(DynamicObject columnDy, String fieldKey) {
        ReportColumn column = new ReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("checkbox");
        // The display style is fixed here; the configuration object is not consulted for it.
        column.setCheckBoxReportShowStyle(1);
        return column;
    }

    /**
     * 日期类型
     */
    public static ReportColumn createDateColumn(DynamicObject columnDy, String fieldKey) {
        final ReportColumn column = new ReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("date");
        return column;
    }

    /**
     * 创建行政区域
     */
    public static ReportColumn createAdminDivisionColumn(final DynamicObject columnDy, String fieldKey) {
        final ReportColumn column = new ReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("text");
        // The column keeps the text field type, but it carries an AdminDivisionProp as its field
        // property.
        AdminDivisionProp adminDivisionProp = new AdminDivisionProp();
        column.setFieldProperty(adminDivisionProp);
        return column;
    }


    /**
     * 创建图片实体列
     */
    public static ReportColumn createPictureColumn(final DynamicObject columnDy, String fieldKey) {
        final ReportColumn column = new ReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        // Marked as a picture column and given a PictureProp, in addition to the picture field
        // type.
        column.setPicture(true);
        column.setFieldType("picture");
        final PictureProp pictureProp = new PictureProp();
        column.setFieldProperty(pictureProp);
        return column;
    }

    /**
     * 创建小数点实体列
     */
    public static ReportColumn createDecimalColumn(final DynamicObject columnDy, String fieldKey) {
        final ReportColumn column = new ReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("decimal");
        // Decimal columns always use a scale of 1, for example 3.14 is shown with one decimal
        // place, regardless of the field's own metadata.
        column.setScale(1);
        return column;
    }

    /**
     * 创建整型列
     */
    public static ReportColumn createIntegerColumn(final DynamicObject columnDy, String fieldKey) {
        final ReportColumn column = new ReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("integer");
        return column;
    }

    /**
     * 创建下拉列表列
     */
    public static ComboReportColumn createComboColumn(final DynamicObject columnDy, String fieldKey, List<ComboItem> comboItemList) {
        final ComboReportColumn column = new ComboReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setComboShowStyle(0);
        column.setFieldType("combofield");
        // Copies each combo item's caption and value in list order; an empty item list gives a
        // combo column with no options.
        final List<ValueMapItem> comboItems = new ArrayList<ValueMapItem>(comboItemList.size());
        for (ComboItem item : comboItemList) {
            ValueMapItem valueItem = new ValueMapItem();
            valueItem.setName(item.getCaption());
            valueItem.setValue(item.getValue());
            comboItems.add(valueItem);
        }
        column.setComboItems(comboItems);
        return column;
    }

    /**
     * 创建基础资料列
     */
    public static ReportColumn createBasedataColumn(final DynamicObject columnDy, final String fieldKey, final String entity) {
        // The platform factory sets up the basedata binding for the key and entity number, and
        // then the shared setter sets the caption and alignment.
        ReportColumn column = ReportColumn.createBaseDataColumn(fieldKey, entity);
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("basedata");
        return column;
    }


}
