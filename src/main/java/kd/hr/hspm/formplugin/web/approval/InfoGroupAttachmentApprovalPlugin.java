/*
 * Shows picture and attachment field changes in the grid "entryentity", with one row per map in
 * the "data" parameter. Stored values are replaced by readable file names. Clicking or
 * double-clicking an old or new value cell opens the "hspm_approval_attachment" modal with that
 * row's map. afterBindData colors changed values and matching result cells. propertyChanged copies
 * status or reason edits onto the parent rows that share the row's datarefid, and refreshes the
 * parent's entry cache.
 */
package kd.hr.hspm.formplugin.web.approval;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.InfoGroupApprovalUtil;

/**
 * @Description: 图片/附件对比展示
 */
public class InfoGroupAttachmentApprovalPlugin extends HRDynamicFormBasePlugin implements CellClickListener {

    private static final Log LOGGER = LogFactory.getLog(InfoGroupAttachmentApprovalPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // 注册单元格点击事件
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Single and double clicks both open the same preview.
        showAttachment(cellClickEvent.getRow(), cellClickEvent.getFieldKey());
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        showAttachment(cellClickEvent.getRow(), cellClickEvent.getFieldKey());
    }

    /**
     * Opens the preview only for the newvalue and oldvalue columns. Grid row n maps to list item n
     * because beforeBindData adds exactly one row per item, in order; a row index past the list
     * end opens nothing.
     */
    private void showAttachment(int row, String fieldKey) {
        if ("newvalue".equals(fieldKey) || "oldvalue".equals(fieldKey)) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("data");
            if (!CollectionUtils.isEmpty(list) && list.size() > row) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("hspm_approval_attachment");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The modal receives the whole change map plus which side (old or new) was
                // clicked.
                formShowParameter.setCustomParam("data", list.get(row));
                formShowParameter.setCustomParam("key", fieldKey);
                getView().showForm(formShowParameter);
            }
        }
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        List<Map<String, Object>> list = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("data");
        Boolean isMyInfoapproval = (Boolean) getView().getFormShowParameter().getCustomParam("isMyInfoapproval");
        String billStatus = (String) getView().getFormShowParameter().getCustomParam("billstatus");

        if (!CollectionUtils.isEmpty(list)) {
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            // 加载数据前，先清空数据
            dynamicObjects.clear();
            // Unlike a merged layout, every map, deleted or not, gets its own row, which keeps row
            // and list indexes aligned for showAttachment.
            for (Map<String, Object> item : list) {
                DynamicObject showDy = dynamicObjects.addNew();
                showDy.set("oldvalue", getFileName(item, "oldvalue"));
                showDy.set("newvalue", getFileName(item, "newvalue"));
                showDy.set("fieldname", item.get("displayname"));
                Boolean status = (Boolean) item.get("status");
                // For the isMyInfoapproval view, result text appears only for "G" or "C" and
                // reason only for "G", and the status column is always hidden. Otherwise reason
                // and an editable status are filled and the result column is hidden.
                if (Boolean.TRUE.equals(isMyInfoapproval)) {
                    if ("G".equals(billStatus) || "C".equals(billStatus)) {
                        showDy.set("result", InfoGroupApprovalUtil.getAuditResult(status));
                    }
                    if ("G".equals(billStatus)) {
                        showDy.set("reason", item.get("reason"));
                    }
                    getView().setVisible(Boolean.FALSE, "status");
                } else {
                    showDy.set("reason", item.get("reason"));
                    showDy.set("status", status);
                    getView().setVisible(Boolean.FALSE, "result");
                }
                // A null isMyInfoapproval counts as false here, so change is copied.
                if (!Boolean.TRUE.equals(isMyInfoapproval)) {
                    showDy.set("change", item.get("change"));
                }
                showDy.set("datarefid", item.get("entryid"));
            }
        }
        // Bill status "F" makes the view read-only.
        if ("F".equals(billStatus)) {
            getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Returns "-" for an empty value, "0", an unknown field type, or an attachment lookup with no
     * results. For a picture, it returns the text after the last "/", so "a/b/p.png" gives
     * "p.png", and a value without "/" is returned whole. For an attachment, it looks up
     * attachments by entityname, the value and fieldname, and joins their names with commas, e.g.
     * "a.pdf,b.doc".
     */
    private String getFileName(Map<String, Object> item, String key) {
        String value = (String) item.get(key);
        if (HRStringUtils.isEmpty(value) || "0".equals(value)) {
            return "-";
        } else {
            String fieldType = (String) item.get("fieldtype");
            FieldTypeEnum fieldTypeEnum = FieldTypeEnum.geCodeByFieldType(fieldType);
            if (fieldTypeEnum == FieldTypeEnum.PICTURE) {
                return value.substring(value.lastIndexOf("/") + 1);
            } else if (fieldTypeEnum == FieldTypeEnum.ATTACHMENT) {
                String fromId = (String) item.get("entityname");
                String fieldName = (String) item.get("fieldname");
                List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments(fromId, value, fieldName);
                if (!CollectionUtils.isEmpty(attachmentDatas)) {
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, Object> map : attachmentDatas) {
                        // Adds a comma before every name except the first.
                        if (sb.toString().length() > 0) {
                            sb.append(",");
                        }
                        sb.append(map.get("name"));
                    }
                    return sb.toString();
                }
            }
        }
        return "-";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = getControl("entryentity");
        //获取表格所有数据
        DynamicObject[] dyArray = entryGrid.getEntryData().getDataEntitys();
        List<CellStyle> cellStyles = new ArrayList<>();
        // Result cells equal to this text get colored.
        String notPassText = InfoGroupApprovalUtil.getAuditResult(true);
        for (int index = 0; index < dyArray.length; index++) {
            if (dyArray[index].getBoolean("change")) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setForeColor("#FF991C");
                cellStyle.setFieldKey("newvalue");
                cellStyle.setRow(index);
                cellStyles.add(cellStyle);
            }
            if(notPassText.equals(dyArray[index].getString("result"))) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setForeColor("#FF991C");
                cellStyle.setFieldKey("result");
                cellStyle.setRow(index);
                cellStyles.add(cellStyle);
            }
        }
        // The grid is only restyled when a cell matched.
        if (cellStyles.size() > 0) {
            entryGrid.setCellStyle(cellStyles);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        // Only status and reason are sent to the parent.
        switch ( propertyName ) {
            case "status" :
            case "reason" :
                updateValueToParent(propertyName, args.getChangeSet());
                break;
        }
    }

    /**
     * Does nothing without a parent view or with an empty parent grid. Only the first ChangeData
     * is used; its datarefid selects the parent rows, and each of them receives the new value.
     */
    private void updateValueToParent(String propertyName, ChangeData[] changeData) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            DynamicObjectCollection dynamicObjects = parentView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                List<DynamicObject> changeList = InfoGroupApprovalUtil.findDynamicObjects(dynamicObjects, changeData[0].getDataEntity().getLong("datarefid"));
                if ("status".equals(propertyName)) {
                    for (DynamicObject dynamicObject : changeList) {
                        dynamicObject.set("status", changeData[0].getNewValue());
                    }
                } else if ("reason".equals(propertyName)) {
                    for (DynamicObject dynamicObject : changeList) {
                        // reason is multilingual, so each locale entry is merged into the parent
                        // row's existing OrmLocaleValue.
                        LocaleDynamicObjectCollection value = ((LocaleDynamicObjectCollection) changeData[0].getNewValue());
                        OrmLocaleValue localeValue = (OrmLocaleValue) dynamicObject.get("reason");
                        changeToOrmLocaleValue(value, localeValue);
                        dynamicObject.set("reason", localeValue);
                    }
                }
                // Saves the updated rows into the parent model's entry cache.
                parentView.getModel().updateEntryCache(dynamicObjects);
            }
        }
    }

    /**
     * Each locale row supplies the key from property index 1 and the text from index 2; a null at
     * either index throws on toString.
     */
    private void changeToOrmLocaleValue(LocaleDynamicObjectCollection localeDyCollection, OrmLocaleValue localeValue) {
        for (DynamicObject dy : localeDyCollection) {
            localeValue.setItem(dy.get(1).toString(), dy.get(2).toString());
        }
    }
}
