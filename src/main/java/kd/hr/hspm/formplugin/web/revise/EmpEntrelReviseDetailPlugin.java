/*
 * Drives the add/revise page for an employment relation record (hrpi_empentrel) in personal
 * information maintenance. After binding, and again when the adjustment changes, it fills
 * servicelength. That value is the base length from the current, initialized stored record plus
 * adjustlength, and it is mirrored into the page cache as text. Labor relation type and status are
 * kept consistent. registerListener hooks beforeF7Select so the status list is narrowed by the
 * chosen type, and propertyChanged fills or clears the dependent fields. A successful saveconfirm
 * either invokes revisesave at once or, when enddate is empty, first asks the user to confirm.
 */
package kd.hr.hspm.formplugin.web.revise;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.handler.CalServiceLengthHandler;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;

/**
 * 个人信息维护 -用工关系维护 修改/新增界面插件
 */
public class EmpEntrelReviseDetailPlugin extends PersonReviseDetailEdit implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first so the model holds the loaded values that setServiceLength
        // then reads and overwrites.
        super.afterBindData(e);
        setServiceLength();

        // 劳动关系类型为空时，劳动关系状态不可编辑
        DynamicObject laborRelTypeDyn = getModel().getDataEntity().getDynamicObject("laborreltype");
        if (Objects.isNull(laborRelTypeDyn)) {
            this.getView().setEnable(Boolean.FALSE, "laborrelstatus");
        }
        // setServiceLength calls setValue, which marks the model dirty; resetting the flag keeps
        // merely opening the page from counting as an unsaved change.
        getModel().setDataChanged(false);
    }

    /**
     * 获取2999配置的字段，列表中有的不显示 ，需排除掉
     */
    @Override
    protected List<String> getData2999Field() {
        List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
        fieldList.add("enddate");
        fieldList.add("lastworkdate");
        return fieldList;
    }

    /**
     * 计算工龄
     */
    private void setServiceLength() {
        DynamicObject empEntDy;
        BigDecimal adjustLength = new BigDecimal(0);
        Date startDate = null;
        // The stored record supplies the calculation scheme, status period and end date, and
        // stands in for startdate and adjustlength when the form lacks those fields.
        empEntDy = this.queryEmpEntRelDy();
        // When the form has its own startdate field, its value wins over the stored one, so
        // unsaved edits take part in the calculation.
        if (!this.getModel().getDataEntityType().getAllFields().containsKey("startdate")) {
            startDate = empEntDy.getDate("startdate");
        } else {
            startDate = (Date) this.getModel().getValue("startdate");
        }
        if (!this.getModel().getDataEntityType().getAllFields().containsKey("adjustlength")) {
            adjustLength = empEntDy.getBigDecimal("adjustlength");
        } else {
            adjustLength = (BigDecimal) this.getModel().getValue("adjustlength");
        }
        // A missing start date gives a service length of 0 rather than leaving an old value in
        // place.
        if (startDate == null) {
            if (this.getModel().getDataEntityType().getAllFields().containsKey("servicelength")) {
                this.getModel().setValue("servicelength", 0);
            }
        } else if (empEntDy != null) {
            String scheme = empEntDy.getString("serviceagescheme");
            // Scheme "2" uses the continuation calculation; every other scheme value, including
            // null, falls to the standard rule below.
            if ("2".equals(scheme)) {
                // 延续劳动关系
                Map<Long, BigDecimal> serLenMap = CalServiceLengthHandler.calcEmpentrelContinuation(Collections.singletonList(empEntDy), "0", "1");

                if (this.getModel().getDataEntityType().getAllFields().containsKey("servicelength")) {
                    // The handler's map is keyed by the employee's mid; if that key is absent,
                    // servicelength and the cache are left unchanged.
                    BigDecimal serLen = serLenMap.get(empEntDy.getLong("employee.mid"));
                    if (serLen != null) {
                        BigDecimal serAdd = serLen.add(adjustLength);
                        this.getModel().setValue("servicelength", serAdd);
                        // The cache holds the sum as a string; for example, a base of 3.5 with an
                        // adjustment of 0.5 stores "4.0".
                        this.getView().getPageCache().put("servicelengthcache", String.valueOf(serAdd));
                    }

                }
            } else {
                // 标准计算规则
                Date endDate = new Date();
                // Normally the length runs up to today; only when the status period id is 1020
                // does the stored enddate become the end point.
                long statusPro = empEntDy.getLong("labrelstatusprd.id");

                if (statusPro == 1020L) {
                    endDate = empEntDy.getDate("enddate");
                }

                // The year difference between start and end gets the adjustment added, so a
                // difference of 5 with an adjustlength of -1 yields 4.
                BigDecimal serLength = BusinessUtils.calcYearsDiff(endDate, new Date(startDate.getTime()))
                        .add(adjustLength);
                if (this.getModel().getDataEntityType().getAllFields().containsKey("servicelength")) {
                    this.getView().getPageCache().put("servicelengthcache", String.valueOf(serLength));
                    this.getModel().setValue("servicelength", serLength);
                }
            }
        }
    }

    /**
     * Finds the stored record whose id equals this entity's boid, restricted to the current
     * version with initstatus 2; both filter arrays must match.
     */
    private DynamicObject queryEmpEntRelDy() {
        HRBaseServiceHelper empServiceHelper = new HRBaseServiceHelper("hrpi_empentrel");
        QFilter idFilter = new QFilter("id", "=", this.getModel().getDataEntity().getLong("boid"));
        //当前版本，初始化状态为2
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        qFilter.and(new QFilter("initstatus", "=", "2"));
        // labrelstatusprd is selected so that its id can be read in setServiceLength.
        return empServiceHelper.queryOne("serviceagescheme,servicelength,adjustlength,startdate,enddate,boid,employee.id,employee.mid,labrelstatusprd", new QFilter[]{qFilter, idFilter});
    }

    @Override
    protected String getEntityName() {
        // The base edit class uses this entity number for its queries and saves.
        return "hrpi_empentrel";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the laborrelstatus field is narrowed here; the cast relies on the F7 opening a list
        // form.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (HRStringUtils.equals(fieldKey, "laborrelstatus")) {
            DynamicObject laborRelTypeDyn = getModel().getDataEntity().getDynamicObject("laborreltype");
            if (Objects.nonNull(laborRelTypeDyn)) {
                // The status list keeps only statuses whose multi-valued laborreltype contains the
                // chosen type; with no type, no filter is added, but the field is disabled in that
                // case.
                QFilter qFilter = new QFilter("laborreltype.fbasedataid", "=", laborRelTypeDyn.getLong("id"));
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, beforeF7Select never runs and the status list is unfiltered.
        BasedataEdit laborRelStatusEdit = this.getView().getControl("laborrelstatus");
        laborRelStatusEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change entry is read, which covers a single edit of a header field.
        Object newValue = changeSet[0].getNewValue();
        if (HRStringUtils.equals(fieldKey, "laborrelstatus")) {
            //劳动关系状态选择后，关联到劳动关系类型和劳动关系状态期间
            if (Objects.nonNull(newValue)) {
                // The type is taken from the first entry of the chosen status's laborreltype
                // collection, and the status period is copied from the status as well.
                DynamicObject laborRelTypeDyn = ((DynamicObject) newValue).getDynamicObjectCollection("laborreltype").get(0);
                this.getModel().setValue("laborreltype", laborRelTypeDyn);
                DynamicObject labRelStatusPrdDyn = (((DynamicObject) newValue).getDynamicObject("labrelstatusprd"));
                this.getModel().setValue("labrelstatusprd", labRelStatusPrdDyn);
            } else {
                // Clearing the status clears its period but keeps the selected type.
                this.getModel().setValue("labrelstatusprd", null);
            }
        } else if (HRStringUtils.equals(fieldKey, "laborreltype")) {
            //劳动关系类型变化，劳动关系状态清空
            this.getModel().setValue("laborrelstatus", null);
            // 劳动关系类型一旦为空，劳动关系状态字段为不可编辑
            if (Objects.isNull(newValue)) {
                // With no type there is nothing to filter statuses by, so the status field stays
                // locked until a type is chosen.
                this.getView().setEnable(Boolean.FALSE, "laborrelstatus");
            } else {
                this.getView().setEnable(Boolean.TRUE, "laborrelstatus");
            }
        } else if (HRStringUtils.equals(fieldKey, "adjustlength")) {
            // Only adjustlength triggers a recalculation here; other field changes leave
            // servicelength as it was.
            this.setServiceLength();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Only saveconfirm is handled here, and it is not passed to the base class; every other
        // operation goes to super.
        switch (operateKey) {
            case "saveconfirm":
                if (eventArgs.getOperationResult().isSuccess()) {
                    Date endDate = dataEntity.getDate("enddate");
                    if (Objects.nonNull(endDate)) {
                        // With an end date present, the save proceeds straight to revisesave
                        // without a prompt.
                        this.getView().invokeOperation("revisesave");
                    } else {
                        // Button labels are remapped so that Cancel reads "return to fill in" and
                        // Yes reads "save"; the callback id saveconfirm routes the answer back to
                        // this plugin.
                        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回填写", "EmpEntrelReviseDetailPlugin_0", "hr-hspm-formplugin"));
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("保存", "EmpEntrelReviseDetailPlugin_1", "hr-hspm-formplugin"));
                        String msg = ResManager.loadKDString("检测到用工结束日期还未填写，请再次确认：", "EmpEntrelReviseDetailPlugin_2", "hr-hspm-formplugin");
                        // The line separator fills {0}, splitting the detail text onto two lines.
                        String msgDetail = MessageFormat.format(ResManager.loadKDString("若不填写用工结束日期，表示该用工信息还在进行中:{0}或暂时还不确定用工结束日期，需确定后再填写",
                                        "EmpEntrelReviseDetailPlugin_3", "hr-hspm-formplugin"),
                                System.lineSeparator());
                        this.getView().showConfirm(msg, msgDetail,
                                MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                                new ConfirmCallBackListener("saveconfirm", this), btnNameMaps);
                    }
                }
                break;
            default:
                super.afterDoOperation(eventArgs);
                break;
        }
    }

    @Override
    protected boolean isNeedShowAfterSave(String fieldName, DynamicObject curDyn, DynamicObject newHisDyn) {
        // 仅劳动关系状态字段需要保存后显示
        List<String> specialFieldList = Collections.singletonList("laborrelstatus");
        // Only laborrelstatus returns true; the current and new history objects are not consulted.
        return specialFieldList.contains(fieldName);
    }
}
