/*
 * Edits the headentity entry of a header field configuration form. Rows come either from the info
 * group fields flagged as default header fields or from a multi-select base data selection. Both
 * paths create one row per field, set fieldname, then run setBaseProperty. setBaseProperty copies
 * each referenced field's group name into its row and refreshes the entry. The move and delete
 * helpers act only on the rows selected in the entry grid.
 */
package kd.hr.hspm.business.infogroup;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 档案顶部人员卡片字段（表头字段）帮助类
 */
public class HeadFieldHelper {

    private static final String HEAD_ENTITY = "headentity";

    private static final String FIELD_NAME = "fieldname";

    /**
     * 默认的表头字段：标记为默认表头字段的信息组字段
     */
    public static void setDefaultHeadField(IFormView view) {
        // Sorted by number so default rows get a stable order. group is selected because
        // setBaseProperty reads it.
        DynamicObject[] fields = new HRBaseServiceHelper("hspm_infogroupfield").query("id,number,name,group",
                new QFilter[]{new QFilter("isdefaulthead", "=", Boolean.TRUE)}, "number");
        addRows(view.getModel(), Arrays.asList(fields));
        setBaseProperty(view);
    }

    /**
     * 加入选中的表头字段
     *
     * @param selected 多选基础资料的选中行
     */
    public static void addHeadFields(IFormView view, DynamicObjectCollection selected) {
        // A null selection changes nothing. Selected rows whose fbasedataid is empty are skipped.
        if (selected == null) {
            return;
        }
        java.util.List<DynamicObject> fields = new java.util.ArrayList<>();
        for (DynamicObject row : selected) {
            if (row.getDynamicObject("fbasedataid") != null) {
                fields.add(row.getDynamicObject("fbasedataid"));
            }
        }
        // Rows are appended without a duplicate check, so a field already in the entry gets
        // another row.
        addRows(view.getModel(), fields);
        setBaseProperty(view);
    }

    private static void addRows(IDataModel model, java.util.List<DynamicObject> fields) {
        for (DynamicObject field : fields) {
            // The index returned for the new row is where fieldname is set.
            int row = model.createNewEntryRow(HEAD_ENTITY);
            model.setValue(FIELD_NAME, field, row);
        }
    }

    /**
     * 表头字段行的基础属性：所属信息组名称
     */
    public static void setBaseProperty(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(HEAD_ENTITY);
        for (DynamicObject row : rows) {
            DynamicObject field = row.getDynamicObject(FIELD_NAME);
            // groupname is written only when the row type has that property, so entry types
            // without it are left alone.
            if (field != null && field.getDynamicObject("group") != null && row.getDynamicObjectType().getProperties().containsKey("groupname")) {
                row.set("groupname", field.getDynamicObject("group").getString("name"));
            }
        }
        // Refreshes the entry so the values set directly on the rows are shown.
        view.updateView(HEAD_ENTITY);
    }

    /**
     * 上移或下移选中的表头字段行
     */
    public static void moveEntryRows(IFormView view, boolean isUp) {
        int[] rows = ((EntryGrid) view.getControl(HEAD_ENTITY)).getSelectRows();
        // With no selected rows the entry is left unchanged.
        if (rows == null || rows.length == 0) {
            return;
        }
        if (isUp) {
            view.getModel().moveEntryRowsUp(HEAD_ENTITY, rows);
        } else {
            view.getModel().moveEntryRowsDown(HEAD_ENTITY, rows);
        }
    }

    /**
     * 删除选中的表头字段行
     */
    public static void deleteEntryRows(IFormView view) {
        int[] rows = ((EntryGrid) view.getControl(HEAD_ENTITY)).getSelectRows();
        if (rows != null && rows.length > 0) {
            view.getModel().deleteEntryRows(HEAD_ENTITY, rows);
        }
    }
}
