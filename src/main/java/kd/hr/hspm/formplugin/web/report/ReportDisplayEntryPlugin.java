/*
 * Backs the editing form for a report display scheme. It holds two entry grids that share row
 * indices: showentity lists the fields checked in the treeviewap tree, and detailshowentity holds
 * each field's sort rule and sort number. Before a save, the sort rows are checked first and then
 * the scheme name, and either failure cancels the save. After a successful operation, the
 * entry-delete key removes the selected rows from both grids and unchecks their tree nodes, while
 * the four move keys reorder only detailshowentity. Each of these changes is followed by
 * ReportDisplayHelper rebuilding the check map kept in the page cache under "check".
 */
package kd.hr.hspm.formplugin.web.report;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.common.constants.report.enums.SortRuleEnum;
import kd.hr.hspm.formplugin.web.report.helper.ReportDisplayHelper;

public class ReportDisplayEntryPlugin extends HRDataBaseEdit {

    /**
     * 上移分录
     */
    private static final String OP_MOVEUP = "donothing_moveup";

    /**
     * 下移分录
     */
    private static final String OP_MOVEDOWN = "donothing_movedown";

    /**
     * 置顶分录
     */
    private static final String OP_STICK = "donothing_stick";

    /**
     * 置底分录
     */
    private static final String OP_LOWER = "donothing_lower";

    /**
     * Operation keys that handleDetailEntryOp acts on; any other key makes it return at once.
     */
    private static final Set<String> ENTRY_OP =
        new HashSet<>(Arrays.asList(OP_MOVEUP, OP_MOVEDOWN, OP_STICK, OP_LOWER));


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        // Only save is intercepted. The name check runs only when the sort check passes, so at
        // most one notification is shown before the save is cancelled.
        switch (key) {
            case "save":
                Boolean isPass = validateSort();
                if (!isPass) {
                    args.setCancel(true);
                    break;
                } else {
                    checkBeforeSave(args);
                    break;
                }
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Failed or result-less operations leave the grids untouched. Both handlers then run for
        // every key, and each one ignores keys it does not own.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        String key = args.getOperateKey();
        handleShowEntryOp(key);
        handleDetailEntryOp(key);
    }

    /**
     * 字段显示设置-操作
     */
    private void handleShowEntryOp(String key) {
        if ("donothing_entrydel".equals(key)) {
            HRPageCache pageCache = new HRPageCache(this.getView());
            Map<String, Integer> checkMap = (Map)pageCache.get("check", Map.class);
            IFormView view = this.getView();
            EntryGrid grid = (EntryGrid)this.getControl("showentity");
            // 删除字段显示设置中的分录
            this.delete(grid.getSelectRows());
            // The check map and total label are refreshed only after the rows are gone, so they
            // reflect the grid without the deleted fields.
            ReportDisplayHelper.buildCheckMap(view, checkMap, pageCache);
            ReportDisplayHelper.setLblTotal(this.getView(), checkMap.size());
        }
    }

    /**
     * 字段序列设置-操作
     */
    private void handleDetailEntryOp(String key) {
        if (!ENTRY_OP.contains(key)) {
            return;
        }
        EntryGrid grid = (EntryGrid)this.getControl("detailshowentity");
        int[] rows = grid.getSelectRows();
        IFormView view = this.getView();
        // Every move method reads rows[0] without its own length check, so an empty selection must
        // stop here.
        if (rows.length < 1) {
            // 请选择一条数据。
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "ReportDisplayEntryPlugin_0", "hr-hspm-formplugin"));
            return;
        }

        HRPageCache pageCache = new HRPageCache(this.getView());
        Map<String, Integer> checkMap = (Map)pageCache.get("check", Map.class);
        switch (key) {
            case OP_MOVEUP:
                this.moveUp(rows);
                break;
            case OP_MOVEDOWN:
                this.moveDown(rows);
                break;
            case OP_STICK:
                this.moveToTop(rows);
                break;
            case OP_LOWER:
                this.moveToBottom(rows);
                break;
            default:
                break;
        }

        // Runs after every move key, even when the move method refused and left the rows in place.
        ReportDisplayHelper.buildCheckMap(view, checkMap, pageCache);
    }

    /**
     * Walks detailshowentity in row order and returns FALSE at the first invalid row, after
     * showing a message naming that row's systemalias.
     */
    private Boolean validateSort() {
        Boolean flag = Boolean.TRUE;
        DynamicObjectCollection entity = this.getModel().getEntryEntity("detailshowentity");
        Map<Integer, String> map = new HashMap<>(16);
        for (DynamicObject obj : entity) {
            String systemAlias = obj.getString("systemalias");
            int sortNum = obj.getInt("sortnum");
            String sortRule = obj.getString("sortrule");
            // Rows whose rule is the NONE type are skipped entirely, so their sort number is
            // neither checked nor reserved against later rows.
            if (SortRuleEnum.NONE.getType().equals(sortRule)) {
                continue;
            } else {
                String text = null;
                if (HRStringUtils.isEmpty(sortRule)) {
                    text = MessageFormat.format(
                        ResManager.loadKDString("请填写“{0}”的排序规则。", "ReportDisplayEntryPlugin_1", "hr-hspm-formplugin"),
                        systemAlias);
                    flag = Boolean.FALSE;
                } else if (0 == sortNum) {
                    text = MessageFormat.format(
                        ResManager.loadKDString("请填写“{0}”的排序顺序码。", "ReportDisplayEntryPlugin_2", "hr-hspm-formplugin"),
                        systemAlias);
                    flag = Boolean.FALSE;
                } else {
                    // The map holds each sort number against the first alias that used it. For
                    // example, if A has number 2 and B later has number 2, the message reports
                    // that B's number repeats A's.
                    String tempRule = map.get(sortNum);
                    if (!HRStringUtils.isEmpty(tempRule)) {
                        text = MessageFormat.format(
                            ResManager.loadKDString("“{0}”的排序顺序码与“{1}”的排序顺序码重复。", "ReportDisplayEntryPlugin_3",
                                "hr-hspm-formplugin"),
                            systemAlias, map.get(sortNum));
                        flag = Boolean.FALSE;
                    } else {
                        map.put(sortNum, systemAlias);
                    }
                }
                // Breaking here keeps the first failure's text; later rows are not examined.
                if (!flag) {
                    this.getView().showTipNotification(text);
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * 保存前检查
     */
    private void checkBeforeSave(BeforeDoOperationEventArgs args) {
        // The name is a multilingual value, and only its text for the current locale is tested for
        // emptiness.
        OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
        if (HRStringUtils.isEmpty(name.getLocaleValue())) {
            // 请输入方案名称。
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("请输入方案名称。", "ReportDisplayEntryPlugin_7", "hr-hspm-formplugin"));
            args.setCancel(true);
            return;
        }
    }

    private boolean moveUp(int[] rows) {
        // Only the first selected index is tested for the top boundary.
        if (rows[0] == 0) {
            // 已到达顶部
            this.getView()
                .showTipNotification(ResManager.loadKDString("已到达顶部", "ReportDisplayEntryPlugin_4", "hr-hspm-formplugin"));
            return false;
        } else {
            this.getModel().moveEntryRowsUp("detailshowentity", rows);
            return true;
        }
    }

    private boolean moveDown(int[] rows) {
        DynamicObjectCollection entity = this.getModel().getEntryEntity("showentity");
        // The last index comes from showentity's row count, while the rows moved are in
        // detailshowentity; this relies on both entries having the same number of rows. For
        // example, 5 rows give a last index of 4.
        int size = entity.size() - 1;
        if (rows[0] == size) {
            // 已到达底部
            this.getView()
                .showTipNotification(ResManager.loadKDString("已到达底部", "ReportDisplayEntryPlugin_5", "hr-hspm-formplugin"));
            return false;
        } else {
            this.getModel().moveEntryRowsDown("detailshowentity", rows);
            return true;
        }
    }

    private boolean delete(int[] rows) {
        TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
        // 结点id
        List<String> nodes = new ArrayList<>(rows.length);
        // Node ids are read before any deletion, while the indices still point at the selected
        // rows.
        for (int row : rows) {
            DynamicObject entity = this.getModel().getEntryRowEntity("showentity", row);
            nodes.add(entity.getString("shownodeid1"));
        }
        treeView.uncheckNodes(nodes);
        // 设置字段显示设置的分录
        this.getModel().deleteEntryRows("showentity", rows);
        // 设置字段序列设置的分录
        this.getModel().deleteEntryRows("detailshowentity", rows);
        return true;
    }

    private boolean moveToTop(int[] rows) {
        // Moving to the top works on exactly one row, because it is done by repeated single-row
        // moves.
        if (rows.length != 1) {
            // 请选择单条数据进行操作
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("请选择单条数据进行操作。", "ReportDisplayEntryPlugin_6", "hr-hspm-formplugin"));
            return false;
        }
        if (rows[0] == 0) {
            // 已到达顶部
            this.getView()
                .showTipNotification(ResManager.loadKDString("已到达顶部", "ReportDisplayEntryPlugin_4", "hr-hspm-formplugin"));
            return false;
        } else {
            // The row is moved up one step at a time. For example, row 3 is moved from indices 3,
            // 2 and 1, which takes three calls and ends at index 0.
            for (int row = rows[0]; row > 0; row--) {
                this.getModel().moveEntryRowsUp("detailshowentity", new int[] {row});
            }
            return true;
        }
    }

    private boolean moveToBottom(int[] rows) {
        DynamicObjectCollection entity = this.getModel().getEntryEntity("showentity");
        // Moving to the bottom accepts exactly one selected row, the same rule as moveToTop.
        if (rows.length != 1) {
            // 请选择单条数据进行操作
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("请选择单条数据进行操作。", "ReportDisplayEntryPlugin_6", "hr-hspm-formplugin"));
            return false;
        }
        // As in moveDown, the bottom index is derived from showentity's row count.
        int size = entity.size() - 1;
        if (rows[0] == size) {
            // 已到达底部
            this.getView()
                .showTipNotification(ResManager.loadKDString("已到达底部", "ReportDisplayEntryPlugin_5", "hr-hspm-formplugin"));
            return false;
        } else {
            // The row is moved down one step at a time. For example, with 5 rows (last index 4),
            // row 1 is moved from indices 1, 2 and 3 and ends at index 4.
            for (int row = rows[0]; row < size; row++) {
                this.getModel().moveEntryRowsDown("detailshowentity", new int[] {row});
            }
            return true;
        }
    }

}
