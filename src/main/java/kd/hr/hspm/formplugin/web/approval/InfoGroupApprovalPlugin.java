/*
 * Builds the approval detail grid "entryentity" from the list of field-change maps passed in the
 * custom parameter "data". It then highlights rows and copies a reviewer's status or reason edits
 * back to the parent form. beforeBindData adds one row per change that is not deleted. It then
 * adds one merged row per dataid for the deleted changes, placed after the others. Every map first
 * passes through modifyExtData, which may rewrite its old and new values. Each row stores the
 * source entryid in datarefid, and propertyChanged later uses that key to find the matching parent
 * rows and update them.
 */
package kd.hr.hspm.formplugin.web.approval;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.hr.hspm.common.ext.file.EmployeeBillParamsDTO;
import kd.sdk.hr.hspm.common.utils.InfoGroupApprovalUtil;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.employee.MobileBillDetailExtUtil;

/**
 * @Description: 信息组详情展示
 */
public class InfoGroupApprovalPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //解析传入的数据
        List<Map<String, Object>> list = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("data");
        // Either parameter may be null; the Boolean.TRUE.equals checks below treat a null
        // isMyInfoapproval as false.
        Boolean isMyInfoapproval = (Boolean) getView().getFormShowParameter().getCustomParam("isMyInfoapproval");
        String billStatus = (String) getView().getFormShowParameter().getCustomParam("billstatus");
        if (!CollectionUtils.isEmpty(list)) {
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            // 加载数据前，先清空数据
            dynamicObjects.clear();
            // 删除标签的数据删除和添加的数据合并展示，统一放到后面去
            List<Map<String, Object>> updateList = list.stream().filter(val -> !Boolean.TRUE.equals(val.get("isdel")))
                    .collect(Collectors.toList());
            // Each kept map becomes exactly one row, in list order.
            for (Map<String, Object> item : updateList) {
                // 处理扩展数据
                modifyExtData(item);
                DynamicObject showDy = dynamicObjects.addNew();
                // Items flagged isnew get "1", and all others get "0".
                showDy.set("operatetype", Boolean.TRUE.equals(item.get("isdel"))? "2" : Boolean.TRUE.equals(item.get("isnew")) ? "1" : "0");
                showDy.set("fieldname", item.get("displayname"));
                showDy.set("newvalue", item.get("newvalue"));
                // Fills result, reason or status depending on billStatus, and hides the column
                // that does not apply.
                handleAuditResult(showDy, item, isMyInfoapproval, billStatus);
                if (!Boolean.TRUE.equals(isMyInfoapproval)) {
                    showDy.set("change", item.get("change"));
                }
                // Only null is replaced by "-" here, so an empty string stays empty. The
                // deleted-row branch below uses HRStringUtils.isEmpty instead.
                if (item.get("oldvalue") != null){
                    showDy.set("oldvalue", item.get("oldvalue"));
                }else {
                    showDy.set("oldvalue", "-");
                }
                // datarefid is the key updateValueToParent uses to locate the matching rows in the
                // parent grid.
                showDy.set("datarefid", item.get("entryid"));
            }

            // 删除数据按dataid分组
            Map<Long, List<Map<String, Object>>> deleteListMap = list.stream()
                    .filter(val -> Boolean.TRUE.equals(val.get("isdel")))
                    .collect(Collectors.groupingBy(val -> (Long)val.get("dataid")));
            // groupingBy rejects a null key, so every map flagged isdel must carry a non-null Long
            // dataid.
            if(deleteListMap.size() > 0) {
                for (Map.Entry<Long, List<Map<String, Object>>> entry : deleteListMap.entrySet()) {
                    List<Map<String, Object>> newAddFields = entry.getValue();
                    // All deleted fields sharing one dataid collapse into this single row.
                    DynamicObject showDy = dynamicObjects.addNew();
                    showDy.set("operatetype", "2");
                    StringBuilder displayNameSb = new StringBuilder();
                    StringBuilder newValueSb = new StringBuilder();
                    StringBuilder oldValueSb = new StringBuilder();
                    // Example: fields A (old "x") and B (old empty) give fieldname "A\r\nB",
                    // oldvalue "x\r\n-" and newvalue "-\r\n-".
                    for(int idx = 0; idx < newAddFields.size(); idx++) {
                        Map<String, Object> field = newAddFields.get(idx);
                        // Runs before oldvalue is read, so the merged text shows any value
                        // rewritten by the extension.
                        modifyExtData(field);
                        if (idx > 0) {
                            displayNameSb.append("\r\n");
                            newValueSb.append("\r\n");
                            oldValueSb.append("\r\n");
                        }
                        displayNameSb.append((String) field.get("displayname"));
                        oldValueSb.append(HRStringUtils.isEmpty((String) field.get("oldvalue")) ? "-" : (String) field.get("oldvalue"));
                        newValueSb.append("-");
                    }
                    showDy.set("fieldname", displayNameSb.toString());
                    showDy.set("newvalue", newValueSb.toString());
                    showDy.set("oldvalue", oldValueSb.toString());
                    // 取分组中的第一条数据
                    Map<String, Object> item = newAddFields.get(0);
                    // Result, reason, datarefid and change all come from the first map of the
                    // group, so a later edit on this row reaches the parent through that single
                    // entryid.
                    handleAuditResult(showDy, item, isMyInfoapproval, billStatus);
                    showDy.set("datarefid", item.get("entryid"));

                    if (!Boolean.TRUE.equals(isMyInfoapproval)) {
                        showDy.set("change", item.get("change"));
                    }
                    // 只要有一个状态为true，则展示true
                    if (newAddFields.stream().anyMatch(arg -> Boolean.TRUE.equals(arg.get("status")))) {
                        // Can only raise status to true on top of what handleAuditResult set from
                        // the first map; it never forces false.
                        showDy.set("status", true);
                    }
                }
            }
        }
        // Bill status "F" turns the whole view read-only after the rows are built.
        if ("F".equals(billStatus)) {
            getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Passes the map's group, dataid, entity, field, old/new values and id to
     * MobileBillDetailExtUtil.modifyEmployeeBillDetail. It then writes the DTO's before and after
     * values back into the same map. This changes the caller's map, which is the object held in
     * the "data" parameter. Each key must hold the cast type, or a ClassCastException is thrown.
     */
    private void modifyExtData(Map<String, Object> item) {
        EmployeeBillParamsDTO paramsDTO = new EmployeeBillParamsDTO((String) item.get("firstgroupnum"),
                (Long) item.get("dataid"), (String) item.get("entityname"), (String) item.get("fieldname"),
                (String) item.get("oldvalue"), (String) item.get("newvalue"),
                (Long) item.get("id"));
        MobileBillDetailExtUtil.modifyEmployeeBillDetail(paramsDTO);
        item.put("oldvalue", paramsDTO.getBefore());
        item.put("newvalue", paramsDTO.getAfter());
    }

    /**
     * For bill status "G" or "C", the status is shown as read-only result text and the status
     * column is hidden, with reason added only for "G". For any other status, reason and an
     * editable status are shown and the result column is hidden. Column visibility is set again
     * for every row, with the same effect each time.
     */
    private void handleAuditResult(DynamicObject showDy, Map<String, Object> item, Boolean isMyInfoapproval, String billStatus) {
        Boolean status = (Boolean) item.get("status");
        if ("G".equals(billStatus) || "C".equals(billStatus)) {
            showDy.set("result", InfoGroupApprovalUtil.getAuditResult(status));
            getView().setVisible(Boolean.FALSE, "status");
            if ("G".equals(billStatus)) {
                showDy.set("reason", item.get("reason"));
            }
        } else {
            showDy.set("reason", item.get("reason"));
            showDy.set("status", status);
            getView().setVisible(Boolean.FALSE, "result");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = getControl("entryentity");
        //获取表格所有数据
        DynamicObject[] dyArray = entryGrid.getEntryData().getDataEntitys();
        List<CellStyle> cellStyles = new ArrayList<>();
        // Rows whose result equals this text get their result cell colored.
        String notPassText = InfoGroupApprovalUtil.getAuditResult(true);
        for (int index = 0; index < dyArray.length; index++) {
            // Rows flagged change get their newvalue cell colored.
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
        // The grid is only restyled when at least one cell matched.
        if (cellStyles.size() > 0) {
            entryGrid.setCellStyle(cellStyles);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        // Only status and reason edits go to the parent; other properties are ignored.
        switch ( propertyName ) {
            case "status" :
            case "reason" :
                updateValueToParent(propertyName, args.getChangeSet());
                break;
        }
    }

    /**
     * Does nothing without a parent view or when the parent grid is empty. Only the first
     * ChangeData is read, and its row's datarefid picks every parent row that
     * InfoGroupApprovalUtil.findDynamicObjects returns for that id. The same new value is applied
     * to each of those rows.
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
                        // reason is multilingual, so the new value arrives as a collection of
                        // locale rows and is merged into the parent's existing OrmLocaleValue
                        // rather than replacing it.
                        LocaleDynamicObjectCollection value = ((LocaleDynamicObjectCollection) changeData[0].getNewValue());
                        OrmLocaleValue localeValue = (OrmLocaleValue) dynamicObject.get("reason");
                        changeToOrmLocaleValue(value, localeValue);
                        dynamicObject.set("reason", localeValue);
                    }
                }
                // Writes the changed rows back into the parent model's entry cache so the parent
                // keeps them.
                parentView.getModel().updateEntryCache(dynamicObjects);
            }
        }
    }

    /**
     * For each locale row, the value at property index 1 becomes the locale key and the value at
     * index 2 becomes the text. A null at either index makes toString throw.
     */
    private void changeToOrmLocaleValue(LocaleDynamicObjectCollection localeDyCollection, OrmLocaleValue localeValue) {
        for (DynamicObject dy : localeDyCollection) {
            localeValue.setItem(dy.get(1).toString(), dy.get(2).toString());
        }
    }
}
