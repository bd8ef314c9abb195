/*
 * Shows the field-level changes of one change record from the data custom parameter. In
 * beforeBindData each change entry is sorted by field type: pictures go to the picture grid,
 * attachments are dropped, and all other types go to the text grid. A flex panel whose grid stayed
 * empty is hidden. A click or double-click on a picture value cell finds the matching picture
 * entry in the same parameter and opens it in a modal attachment form.
 */
package kd.hr.hspm.formplugin.web.employee.updaterecord;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;

public class ChangeRecordDetailPlugin extends HRDynamicFormBasePlugin implements CellClickListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> data =
            (Map<String, Object>)getView().getFormShowParameter().getCustomParam("data");
        // If data is missing or its value is not a List, both grids stay empty and neither flex
        // panel is hidden.
        if (data != null && data.get("value") instanceof List) {
            List<JSONObject> list = (List<JSONObject>)data.get("value");
            //所有非图片、非附件
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
            //所有图片
            DynamicObjectCollection dynamicObjects2 = getModel().getEntryEntity("entryentity2");
            list.stream().forEach(val -> {
                String fieldType = val.getString("fieldType");
                // PICTURE rows go to entryentity2, ATTACHMENT entries are skipped, and every other
                // type, including a null fieldType, goes to entryentity.
                if (FieldTypeEnum.PICTURE.toString().equals(fieldType)) {
                    DynamicObject dynamicObject = dynamicObjects2.addNew();
                    dynamicObject.set("fieldname2", val.getString("fieldName"));
                    String beforeValue = val.getString("beforeValue");
                    // An empty before value leaves the cell blank.
                    if (HRStringUtils.isNotEmpty(beforeValue)) {
                        // Only the text after the last slash is shown, for example "a/b/photo.png"
                        // gives "photo.png"; without a slash lastIndexOf returns -1, so the whole
                        // string is kept.
                        dynamicObject.set("beforevalue2",
                            beforeValue.substring(beforeValue.lastIndexOf("/") + 1));
                    }
                    String afterValue = val.getString("afterValue");
                    if (HRStringUtils.isNotEmpty(afterValue)) {
                        dynamicObject.set("aftervalue2",
                            afterValue.substring(afterValue.lastIndexOf("/") + 1));
                    }
                } else if (!FieldTypeEnum.ATTACHMENT.toString().equals(fieldType)) {
                    DynamicObject dynamicObject = dynamicObjects.addNew();
                    dynamicObject.set("fieldname", val.getString("fieldName"));
                    dynamicObject.set("beforevalue", val.getString("beforeValue"));
                    dynamicObject.set("aftervalue", val.getString("afterValue"));
                }
            });
            // Hides the text section when no non-picture, non-attachment entries were found.
            if (dynamicObjects.size() == 0) {
                getView().setVisible(Boolean.FALSE, "textflex");
            }
            if (dynamicObjects2.size() == 0) {
                getView().setVisible(Boolean.FALSE, "nottextflex");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //添加图片分录的单元格点击事件
        EntryGrid entryGrid = this.getControl("entryentity2");
        // The listener is added only on the picture grid, so clicks in the text grid open nothing.
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        showAttachment(cellClickEvent.getRow(), cellClickEvent.getFieldKey());
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        showAttachment(evt.getRow(), evt.getFieldKey());
    }

    /**
     * Grid row numbers line up with picList indexes because beforeBindData added picture rows in
     * list order. For example, with entries [text, picture A, attachment, picture B], grid row 1
     * maps to picList [A, B] index 1, which is B.
     */
    private void showAttachment(int row, String fieldKey) {
        if ("beforevalue2".equals(fieldKey) || "aftervalue2".equals(fieldKey)) {
            Map<String, Object> data =
                (Map<String, Object>)getView().getFormShowParameter().getCustomParam("data");
            // The picture grid can only have rows when beforeBindData found data with a list
            // value.
            List<JSONObject> list = (List<JSONObject>)data.get("value");
            if (!CollectionUtils.isEmpty(list)) {
                List<JSONObject> picList = list.stream().filter(
                    val -> FieldTypeEnum.PICTURE.toString()
                        .equals(val.getString("fieldType")))
                    .collect(Collectors.toList());
                // Guards against a row index beyond the picture entries.
                if (picList.size() > row) {
                    //根据行号取到行内容
                    JSONObject rowData = picList.get(row);
                    String value;
                    if ("beforevalue2".equals(fieldKey)) {
                        //变更前
                        value = rowData.getString("beforeValue");
                    } else {
                        //变更后
                        value = rowData.getString("afterValue");
                    }
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("hspm_changerecord_attach");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // Holds the three keys the attachment form reads.
                    Map<String, Object> item = new HashMap<>(4);
                    item.put("value", value);
                    item.put("entityName", data.get("entityName"));
                    item.put("modifier", data.get("modifier"));
                    formShowParameter.setCustomParam("data", item);
                    //key为所点击的字段标识
                    formShowParameter.setCustomParam("key", fieldKey);
                    this.getView().showForm(formShowParameter);
                }
            }
        }
    }

}
