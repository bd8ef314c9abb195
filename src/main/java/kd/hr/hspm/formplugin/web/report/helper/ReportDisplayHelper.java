/*
 * Drives the report display settings page: it resolves the report type and its query page, keeps
 * the list of shown fields in step with the detail entry, updates the field total labels and stops
 * the default person fields from being deleted. buildCheckMap must run after the detail entry
 * changes: it rebuilds the node-to-row map in the page cache and then rebuilds the shown field
 * entry through addLinkInfoPage, which hides the delete action row by row.
 */
package kd.hr.hspm.formplugin.web.report.helper;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.enums.ReportTypeEnum;

public class ReportDisplayHelper {
    /**
     * Person name and number are the fields whose delete action is hidden in the shown field grid.
     */
    public static final Set<String> DEFAULT_NODE_SET = new HashSet<>(Arrays.asList("hrpi_person.name", "hrpi_person.number"));
    public static final Set<String> DEFAULT_PARENT_NODE_SET = Collections.singleton("hrpi_person");

    public static String getType(IFormView view){
        String type = (String)view.getFormShowParameter().getCustomParam("type");
        // A missing or empty type parameter means the employee report type.
        if (HRStringUtils.isEmpty(type)) {
            type = ReportTypeEnum.EMP.getType();
        }
        return type;
    }

    public static String getQueryPage(IFormView view) {
        String type = (String)view.getFormShowParameter().getCustomParam("type");
        if (HRStringUtils.isEmpty(type)) {
            // When no type was passed in, the type stored on the page's own data is used to look
            // up the query page.
            type = view.getModel().getDataEntity().getString("type");
        }
        return ReportTypeEnum.STATUS_CACHE.get(type).getQueryPage();
    }

    public static void buildCheckMap(IFormView view, Map<String, Integer> checkMap, HRPageCache pageCache) {
        // Clears the cached map first, then maps each detail row's node id to its row index, e.g.
        // rows for name then number give {name: 0, number: 1}; a repeated node id keeps its last
        // index.
        pageCache.remove("check");
        checkMap.clear();
        IDataModel model = view.getModel();
        DynamicObjectCollection entity = model.getEntryEntity("detailshowentity");
        for (int i = 0; i < entity.size(); i ++) {
            DynamicObject obj = entity.get(i);
            String nodeid = obj.getString("shownodeid");
            checkMap.put(nodeid, i);
        }
        pageCache.put("check", checkMap);
        addLinkInfoPage(view, entity);
    }

    public static void addLinkInfoPage(IFormView view, DynamicObjectCollection linkEntrys) {
        IDataModel model = view.getModel();
        // Returns before clearing, so an empty or null list leaves the existing shown rows in
        // place.
        if (linkEntrys == null || linkEntrys.size() < 1) {
            return;
        }
        model.deleteEntryData("showentity");
        // Rows are rebuilt one per detail row, copying alias and node id and then hiding delete on
        // default fields at the new row index.
        model.getDataEntity(true);
        for (int i = 0; i < linkEntrys.size(); i ++) {
            DynamicObject dy = linkEntrys.get(i);
            int index = model.createNewEntryRow("showentity");
            model.setValue("systemalias1", dy.getString("systemalias"), index);
            String nodeId = dy.getString("shownodeid");
            model.setValue("shownodeid1", nodeId, index);
            hideDel(view, nodeId, index);
        }
    }

    public static void setLblTotal(IFormView view, int size){
        Label labelTotal = view.getControl("lbltotal");
        Label labelTotal1 = view.getControl("lbltotal1");
        // Both labels get the same text, showing the given count.
        String text = MessageFormat.format(ResManager.loadKDString("已显示字段（总数：{0}）", "ReportDisplayHelper_0", "hr-hspm-formplugin", new Object[0]), size);
        labelTotal.setText(text);
        labelTotal1.setText(text);
    }

    public static void hideDel(IFormView view, String key, int index){
        // Only the delete item in the operation column is hidden, and only for the given row
        // index.
        if (DEFAULT_NODE_SET.contains(key)) {
            EntryGrid grid = view.getControl("showentity");
            grid.hideOperateItems("operationcolumnap", index, Collections.singletonList("donothing_entrydel"));
        }
    }
}
