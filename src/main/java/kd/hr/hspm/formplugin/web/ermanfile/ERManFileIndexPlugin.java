/*
 * Form plugin for a dialog that sorts person files. It is opened with the selected ids in the
 * custom parameter pkids. Opening the form and running the confirm operation both go through the
 * same permission check, which cancels the action and shows an error when it fails. Before
 * binding, the plugin loads the files in sort,number order and fills entryentity in one batch,
 * looking up each employee's current job relation along the way. The listsort operation re-sorts
 * the rows in memory, confirm refreshes the parent view, and a page-cache flag set by the close
 * prompt lets the next close go through without asking again.
 */
package kd.hr.hspm.formplugin.web.ermanfile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.repository.ERMFileRepository;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;

/**
 * @Description 人员档案排序表单插件
 */
public class ERManFileIndexPlugin extends AbstractFormPlugin {

    /**
     * Callback id for the discard-changes prompt, and also the page-cache key that records the
     * user chose to leave.
     */
    private static final String CLOSE_CONFIRM = "close_confirm";
    private static final String CONFIRM = "confirm";
    /**
     * Fixed when the plugin instance is created; an end date equal to it after truncation is shown
     * blank.
     */
    private final Date maxDate = HRBaseUtils.getMaxEndDate();
    /**
     * Loaded on first use by formatServiceLength and reused for every later cell.
     */
    private RoundingMode roundingMode;

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // Cancelling here stops the form from opening; hasPermission has already shown the error
        // notification.
        boolean hasPermission = hasPermission();
        if (!hasPermission) {
            args.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addPackageDataListener();
    }

    /**
     * 植入列表数据
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rows are created between beginInit and endInit, and the changed flag is then cleared, so
        // beforeClosed does not treat the freshly loaded rows as user edits.
        this.getModel().beginInit();
        buildEntryEntity();
        this.getModel().endInit();
        getModel().setDataChanged(false);
    }

    /**
     * 构造列表汇总数据
     */
    private void buildEntryEntity() {
        // Ids may arrive as Long or as other objects; non-Long values go through toString and
        // Long.valueOf, so the string 123 becomes 123L, a non-numeric value throws
        // NumberFormatException, and null entries are dropped.
        List<Object> list = (List<Object>) this.getView().getFormShowParameter().getCustomParam("pkids");
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<Long> idList = list.stream().filter(Objects::nonNull).map(id -> {
            if (id instanceof Long) {
                return (Long) id;
            }
            return Long.valueOf(id.toString());
        }).collect(Collectors.toList());
        // The files come back in sort then number order, and that becomes the starting row order
        // of the grid.
        DynamicObjectCollection dataList = ERMFileRepository.queryOriginalByPks("id,sort,empposrel,employee,empentrel,person.headsculpture,cmpemp.managingscope.name,employee.enddate", idList, "sort,number");
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        Set<Long> employeeIdSet = dataList.stream().map(dy -> dy.getLong("employee")).collect(Collectors.toSet());
        // Only the current, enabled version of each employee's job relation is looked up.
        QFilter qFilter = new QFilter("employee", "in", employeeIdSet).and("iscurrentversion", "=", true).and("businessstatus", "=", "1");
        // If an employee has several matching job relations, the merge function keeps the later
        // one in query order; an employee with none gets null in the empjobrel column.
        Map<Long, Long> map = new HRBaseServiceHelper("hrpi_empjobrel").queryOriginalCollection("id,employee", qFilter.toArray()).stream().collect(Collectors.toMap(
                dy -> dy.getLong("employee"), dy -> dy.getLong("id"), (o1, o2) -> o2
        ));
        // The order of these fields must match the element order of every addRow array below,
        // since values are placed by position.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("ermanfile");
        vs.addField("empposorgrel");
        vs.addField("empjobrel");
        vs.addField("empentrel");
        vs.addField("sort");
        vs.addField("headsculpture");
        dataList.forEach(dy ->
                {
                    vs.addRow(new Object[]{
                            dy.getLong("id"), dy.getLong("empposrel"), map.get(dy.getLong("employee")), dy.getLong("empentrel"), dy.getString("sort"), dy.get("person.headsculpture")
                    });
                }
        );
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
        addPackageDataListener();
    }

    private void addPackageDataListener() {
        EntryGrid entry = this.getControl("entryentity");
        // The listener changes only the displayed text of the enddate and servicelength cells;
        // other fields keep their default formatting.
        entry.addPackageDataListener(packageDataEvent -> {
            String key = ((FieldEdit) packageDataEvent.getSource()).getKey();
            if (HRStringUtils.equals(key, "enddate")) {
                // The row value is read through the field key joined with enddate; only when
                // getEndDate returns null is the display blanked, and a real date keeps its
                // default format.
                Date date = getEndDate(packageDataEvent.getRowData().getDate(((FieldEdit) packageDataEvent.getSource()).getFieldKey() + "." + key));
                if (date == null) {
                    packageDataEvent.setFormatValue("");
                }
            } else if (HRStringUtils.equals(key, "servicelength")) {
                BigDecimal value = packageDataEvent.getRowData().getBigDecimal(((FieldEdit) packageDataEvent.getSource()).getFieldKey() + "." + key);
                // Service length is shown with one decimal using the configured rounding mode, so
                // 3.45 shows as 3.5 under HALF_UP or 3.4 under DOWN.
                packageDataEvent.setFormatValue(formatServiceLength(value));
            }
        });
    }

    /**
     * A null value gives a null display, and the rounding mode is fetched only once a non-null
     * value needs formatting.
     */
    private BigDecimal formatServiceLength(BigDecimal bigDecimal) {
        if (bigDecimal == null) {
            return null;
        }
        if (roundingMode == null) {
            roundingMode = BusinessUtils.getBusiYearRoundingMode();
        }
        return bigDecimal.setScale(1, roundingMode);
    }

    /**
     * 如果结束时间为最大结束日期或者为空，置为空，否则返回结束时间
     *
     * @param endDate 结束时间
     * @return 结束时间
     */
    private Date getEndDate(Date endDate) {
        if (endDate == null) {
            return null;
        }
        // The truncated date is both what is compared with maxDate and what is returned for an
        // ordinary end date.
        Date formatEndDate = HRDateTimeUtils.truncateDate(endDate);
        if (maxDate.compareTo(formatEndDate) == 0) {
            return null;
        }
        return formatEndDate;
    }

    /**
     * 在数据确认按钮上进行权限验证
     *
     * @param args 触发当前行为事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = ((AbstractOperate) args.getSource());
        String operateKey = operate.getOperateKey();
        // Only the confirm operation is checked; other operations such as listsort run without
        // this permission check.
        if (!HRStringUtils.equals(operateKey, CONFIRM)) {
            return;
        }
        boolean hasPermission = hasPermission();
        if (!hasPermission) {
            args.setCancel(true);
        }
    }

    /**
     * @Description 人员档案排序权限验证
     */
    private boolean hasPermission() {
        // Checks the current user's permission on the hspm_erfilelist entity in the hspm app; on
        // failure an error notification is shown before false is returned.
        boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "hspm", "hspm_erfilelist", "18WM2K7A2SO=");
        if (!hasPermission) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“人员档案”的“排序”权限，请联系管理员。", "ERManFileIndexPlugin_0", "hr-hspm-formplugin", new Object[0]));
        }
        return hasPermission;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // When the operation failed, the rows are not re-sorted and the parent is not refreshed.
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("listsort", operateKey)) {
            String propertyName = "ermanfile.number";
            DynamicObjectCollection entryCol = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // sort is compared as text, so 10 orders before 9; equal sort values fall back to the
            // file number ignoring case, and a null sort or number throws NullPointerException.
            entryCol.sort((o1, o2) -> {
                int compare = o1.getString("sort").compareTo(o2.getString("sort"));
                if (compare == 0) {
                    return o1.getString(propertyName).compareToIgnoreCase(o2.getString(propertyName));
                }
                return compare;
            });
            // Redraws the grid from the collection that was just reordered in place.
            this.getView().updateView("entryentity");
        } else if (CONFIRM.equals(operateKey)) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                // Clearing the changed flag before the parent refresh means a later close of this
                // dialog does not prompt about the saved sort.
                getModel().setDataChanged(false);
                parentView.invokeOperation("refresh");
                // Sends the parent view's pending actions, including the refresh, along with this
                // view's response.
                this.getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //已确认直接退出，关闭时不再提示
        if ("1".equals(this.getView().getPageCache().get(CLOSE_CONFIRM))) {
            this.getView().getPageCache().put(CLOSE_CONFIRM, null);
            return;
        }
        // With no unsaved changes the close proceeds without a prompt.
        if (getModel().getDataChanged()) {
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractFormDrawEdit_6", "hr-hspm-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AbstractFormDrawEdit_7", "hr-hspm-formplugin", new Object[0]));
            // The prompt shows the model's change description; Cancel is labelled to return to
            // editing and Yes to leave without saving.
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。", "AbstractFormDrawEdit_9", "hr-hspm-formplugin", new Object[]{System.lineSeparator()}), getModel().getChangeDesc(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CLOSE_CONFIRM, this), btnNameMaps);
            // This close is cancelled for now; confirmCallBack closes the form later if the user
            // picks Yes.
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Any other callback id or answer leaves the form open with its edits.
        if (!CLOSE_CONFIRM.equals(event.getCallBackId()) || event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // The flag must be set before close(), because close triggers beforeClosed again, which
        // would otherwise cancel the close and prompt a second time.
        this.getView().getPageCache().put(CLOSE_CONFIRM, "1");
        this.getView().close();
    }
}
