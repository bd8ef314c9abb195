/*
 * Drives the detail form for revising one employee position and organization record of entity
 * hrpi_empposorgrel. Before a revisesave it fills in the employee, person and cmpemp of new
 * records plus their work location, then copies each chosen version field's boid into its plain
 * counterpart. Field changes cascade: the position type decides which of standard position,
 * position and job are required and shown, and picking an organization, position or standard
 * position resets or derives the related fields. The page cache key propertyChangeFromPosition
 * links the positionvid and adminorgvid branches of propertyChanged, and afterDoOperation chains
 * saveconfirm into revisesave and closes or refreshes pages after a delete.
 */
package kd.hr.hspm.formplugin.web.revise;

import com.google.common.collect.Lists;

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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.common.plugin.perm.service.PositionTypeEnum;
import kd.sdk.hr.hspm.common.constants.PersonReviseConstants;

/**
 * 任职信息变更-明细页面
 *
 */
public class EmpPosOrgRelReviseDetailPlugin extends PersonReviseDetailEdit implements BeforeF7SelectListener , PersonReviseConstants {

    private static final Log LOG = LogFactory.getLog(EmpPosOrgRelReviseDetailPlugin.class);

    /**
     * Runs the base checks first and then acts only for revisesave. A missing revisetype becomes
     * the string "null" through String.valueOf, so it never matches newbo and only the boid
     * copying runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        String reviseType = String.valueOf(getView().getFormShowParameter().getCustomParams().get("revisetype"));

        if ("revisesave".equals(operateKey)){
            //新增时，给员工、人员、企业人等字段赋值
            if ("newbo".equals(reviseType)) {
                //先取出parent的参数
                Long personId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("personid");
                Long employeeId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("employeeid");
                Long cmpEmpId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("cmpempid");
                //将相关数据赋值到下面
                getModel().setValue("employee", employeeId);
                getModel().setValue("person", personId);
                getModel().setValue("cmpemp", cmpEmpId);
                //设置工作地点
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_baselocation");
                QFilter employeeFilter = new QFilter("employee", "=", employeeId);
                QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
                QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
                DynamicObject baseLocationDyn = helper.queryOne("id, location",
                        new QFilter[]{employeeFilter, isCurrentVersionFilter, dataStatusFilter});
                if (Objects.nonNull(baseLocationDyn)) {
                    DynamicObject locationDyn = baseLocationDyn.getDynamicObject("location");
                    getModel().setValue("workplace", locationDyn);
                }
            }

            //取到历史数据字段，将其boid赋值给对应的当前字段
            getHisDynToSetCurDyn("adminorgvid", "adminorg");
            getHisDynToSetCurDyn("positionvid", "position");
            getHisDynToSetCurDyn("jobvid", "job");
            getHisDynToSetCurDyn("stdpositionvid", "stdposition");
        }

    }

    /**
     * Copies the business-object id of a version field into the plain field: an adminorgvid row
     * with boid 1001 sets adminorg to 1001. An empty version field clears the plain field, so no
     * stale id is saved.
     */
    private void getHisDynToSetCurDyn(String hisFieldName, String curFieldName) {
        DynamicObject hisDyn = getModel().getDataEntity().getDynamicObject(hisFieldName);
        if (Objects.nonNull(hisDyn)) {
            long boId = hisDyn.getLong("boid");
            getModel().setValue(curFieldName, boId);
        } else {
            getModel().setValue(curFieldName, null);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets required, enabled and visible state for the loaded position type without clearing
        // any values, unlike the propertyChanged path.
        super.afterBindData(e);
        String aPositionType = getModel().getDataEntity().getString("apositiontype");
        treatAPositionTypeForAfterBind(aPositionType);
        // An open-ended last work date is held as the 2999 date from HisEffDateCommonService and
        // is shown empty instead; the changed flag is then reset so these load-time writes do not
        // mark the form as modified.
        Date lastWorkDate = this.getModel().getDataEntity().getDate("lastworkdate");
        //如果离职日期和datetime2999比较结果为0，则将原2999的离职日期清空
        if (Objects.nonNull(lastWorkDate) && 0 == HisEffDateCommonService.getInstance().getDate2999(null).compareTo(lastWorkDate) ) {
            getModel().setValue("lastworkdate", null);
        }
        //赋值后，将getModel()的DataChanged属性重置为false
        getModel().setDataChanged(false);
    }


    /**
     * Returns enddate and lastworkdate as this entity's date fields with the 2999 default; the
     * size hint of 16 only presizes the list.
     */
    @Override
    protected List<String> getData2999Field() {
        //默认值为2999的日期字段
        List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
        fieldList.add("enddate");
        fieldList.add("lastworkdate");
        return fieldList;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Each branch reads only the first change-set entry, treating the event as a single-value
        // change.
        String name = args.getProperty().getName();
        if (name.equals("apositiontype")) {
            //apositiontype改变后，对相应控件设置mustinput，visiable and so on
            String newValue = (String) args.getChangeSet()[0].getNewValue();

            // Unlike the load path, this also empties all six position fields for a known type.
            treatAPositionType(newValue);
        } else if (name.equals("adminorgvid")) {
            // Picking an organization copies its company into the company field; clearing the
            // organization leaves company as it was.
            Object newValue = args.getChangeSet()[0].getNewValue();
            if (Objects.nonNull(newValue)) {
                DynamicObject companyDyn = ((DynamicObject) newValue).getDynamicObject("company");
                getModel().setValue("company", companyDyn);
            }
            //当行政组织通过选择岗位改变时，岗位和标准岗位不需要清空
            if (!"true".equals(getView().getPageCache().get("propertyChangeFromPosition"))) {
                getModel().setValue("positionvid", null);
                getModel().setValue("jobvid", null);
                getModel().setValue("stdpositionvid", null);
            }
            // Removing the flag at once limits the skip to the single nested event.
            getView().getPageCache().remove("propertyChangeFromPosition");
        } else if (name.equals("stdpositionvid")) {
            // The job follows the chosen standard position and is cleared along with it.
            Object newValue = args.getChangeSet()[0].getNewValue();
            if (Objects.isNull(newValue)) {
                getModel().setValue("jobvid", null);
            } else {
                getModel().setValue("jobvid", ((DynamicObject) newValue).getDynamicObject("job"));
            }
        } else if (name.equals("positionvid")) {
            Object newValue = args.getChangeSet()[0].getNewValue();
            if (Objects.isNull(newValue)) {
                getModel().setValue("jobvid", null);
            } else {
                getModel().setValue("jobvid", ((DynamicObject) newValue).getDynamicObject("job"));
                // The flag must be cached before the next setValue, which raises the adminorgvid
                // change that reads it.
                getView().getPageCache().put("propertyChangeFromPosition", "true");
                getModel().setValue("adminorgvid", ((DynamicObject) newValue).getDynamicObject("adminorg"));
            }
        }
    }


    /**
     * 根据要求进行职位属性设置必录
     *
     * @param aPositionType
     */
    private void treatAPositionTypeForAfterBind(String aPositionType) {

        // Code 0 requires stdpositionvid and 1 requires positionvid, both showing jobvid
        // read-only; 2 requires an editable jobvid and hides the other two. Any other code, null
        // included, changes nothing.
        if ("0".equals(aPositionType)) {//标准岗位
            setMustInputForBaseData("stdpositionvid", Boolean.TRUE);
            setMustInputForBaseData("jobvid", Boolean.FALSE);
            setMustInputForBaseData("positionvid", Boolean.FALSE);

            getView().setEnable(Boolean.FALSE, "jobvid");

            getView().setVisible(Boolean.TRUE, "stdpositionvid", "jobvid");
            getView().setVisible(Boolean.FALSE, "positionvid");

        } else if ("1".equals(aPositionType)) {//岗位
            setMustInputForBaseData("stdpositionvid", Boolean.FALSE);
            setMustInputForBaseData("jobvid", Boolean.FALSE);
            setMustInputForBaseData("positionvid", Boolean.TRUE);

            getView().setEnable(Boolean.FALSE, "jobvid");

            getView().setVisible(Boolean.TRUE, "positionvid", "jobvid");
            getView().setVisible(Boolean.FALSE, "stdpositionvid");

        } else if ("2".equals(aPositionType)) {//职位
            setMustInputForBaseData("stdpositionvid", Boolean.FALSE);
            setMustInputForBaseData("jobvid", Boolean.TRUE);
            setMustInputForBaseData("positionvid", Boolean.FALSE);

            getView().setEnable(Boolean.TRUE, "jobvid");

            getView().setVisible(Boolean.TRUE, "jobvid");
            getView().setVisible(Boolean.FALSE, "stdpositionvid", "positionvid");
        }
    }

    /**
     * 根据要求进行职位属性设置必录
     *
     * @param aPositionType
     */
    private void treatAPositionType(String aPositionType) {

        // Same field states as on load, but each known type also ends by emptying the position
        // fields, because a value picked under the old type does not belong to the new one.
        if ("0".equals(aPositionType)) {//标准岗位
            setMustInputForBaseData("stdpositionvid", Boolean.TRUE);
            setMustInputForBaseData("jobvid", Boolean.FALSE);
            setMustInputForBaseData("positionvid", Boolean.FALSE);

            getView().setEnable(Boolean.FALSE, "jobvid");

            getView().setVisible(Boolean.TRUE, "stdpositionvid", "jobvid");
            getView().setVisible(Boolean.FALSE, "positionvid");

            setRelatedPositionTypeNull();
        } else if ("1".equals(aPositionType)) {//岗位
            setMustInputForBaseData("stdpositionvid", Boolean.FALSE);
            setMustInputForBaseData("jobvid", Boolean.FALSE);
            setMustInputForBaseData("positionvid", Boolean.TRUE);

            getView().setEnable(Boolean.FALSE, "jobvid");

            getView().setVisible(Boolean.TRUE, "positionvid", "jobvid");
            getView().setVisible(Boolean.FALSE, "stdpositionvid");

            setRelatedPositionTypeNull();
        } else if ("2".equals(aPositionType)) {//职位
            setMustInputForBaseData("stdpositionvid", Boolean.FALSE);
            setMustInputForBaseData("jobvid", Boolean.TRUE);
            setMustInputForBaseData("positionvid", Boolean.FALSE);

            getView().setEnable(Boolean.TRUE, "jobvid");

            getView().setVisible(Boolean.TRUE, "jobvid");
            getView().setVisible(Boolean.FALSE, "stdpositionvid", "positionvid");

            setRelatedPositionTypeNull();
        }
    }

    private void setRelatedPositionTypeNull() {
        // beginInit and endInit wrap the clears so they do not raise propertyChanged and rerun the
        // positionvid and stdpositionvid cascades; values set this way reach the client only
        // through the updateView calls below.
        getModel().beginInit();

        getModel().setValue("jobvid", null);
        getModel().setValue("stdpositionvid", null);
        getModel().setValue("positionvid", null);
        getModel().setValue("job", null);
        getModel().setValue("stdposition", null);
        getModel().setValue("position", null);

        getModel().endInit();

        getView().updateView("jobvid");
        getView().updateView("stdpositionvid");
        getView().updateView("positionvid");
        getView().updateView("job");
        getView().updateView("stdposition");
        getView().updateView("position");
    }

    /**
     * 让F7必录字段必填
     *
     * @param fieldName
     * @param mustInput
     */
    private void setMustInputForBaseData(String fieldName, Boolean mustInput) {
        // The cast means fieldName has to name a base-data control.
        BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(fieldName);
        basedataEdit.setMustInput(mustInput);
    }


    @Override
    protected String getEntityName() {
        return "hrpi_empposorgrel";
    }

    /**
     * 注册F7的监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // adminorgvid is registered too, but beforeF7Select has no branch for it, so its list
        // opens without an added filter here.
        super.registerListener(e);
        BasedataEdit adminOrgVIdEdit = this.getView().getControl("adminorgvid");
        adminOrgVIdEdit.addBeforeF7SelectListener(this);

        BasedataEdit positionVIdEdit = this.getView().getControl("positionvid");
        positionVIdEdit.addBeforeF7SelectListener(this);

        BasedataEdit stdPositionVIdEdit = this.getView().getControl("stdpositionvid");
        stdPositionVIdEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = this.getView().getModel();

        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Filters are added to the list parameter's own filter list, narrowing the F7 list instead
        // of replacing its filters.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        if (HRStringUtils.equals(fieldKey, "positionvid")) { //岗位
            // Positions are limited to the chosen organization's boid, matched on the list's
            // adminorg field; with no organization chosen the list stays unfiltered.
            DynamicObject adminOrgHisDyn = model.getDataEntity().getDynamicObject("adminorgvid");
            if (Objects.nonNull(adminOrgHisDyn)) {
                long adminOrgBoId = adminOrgHisDyn.getLong("boid");
                QFilter adminOrgBoIdFilter = new QFilter("adminorg", "=", adminOrgBoId);
                showParameter.getListFilterParameter().getQFilters().add(adminOrgBoIdFilter);
            }

        } else if (HRStringUtils.equals(fieldKey, "stdpositionvid")) {// 标准岗位需先选择行政组织

            DynamicObject adminOrgHisDyn = model.getDataEntity().getDynamicObject("adminorgvid");
            // A standard position cannot be picked before an organization: the selection is
            // cancelled and a tip is shown.
            if (Objects.isNull(adminOrgHisDyn)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择行政组织，再选择标准岗位。",
                        "EmpPosOrgRelReviseDetailPlugin_0", "hr-hspm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        } else if (HRStringUtils.equals(fieldKey, "posstatus")) {
            // Statuses are narrowed to rows whose postypes field equals the chosen post type id;
            // with no post type the list is unfiltered.
            DynamicObject posTypeDyn = model.getDataEntity().getDynamicObject("postype");
            if (Objects.nonNull(posTypeDyn)) {
                long posTypeId = posTypeDyn.getLong("id");
                QFilter adminOrgBoIdFilter = new QFilter("postypes", "=", posTypeId);
                showParameter.getListFilterParameter().getQFilters().add(adminOrgBoIdFilter);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {

        String operateKey = eventArgs.getOperateKey();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObject dataEntity = getModel().getDataEntity();

        // revisedeletebo and saveconfirm are handled here without calling the base method; every
        // other key goes to the base class.
        switch (operateKey) {
            case "revisedeletebo":
                if (eventArgs.getOperationResult().isSuccess()) {
                    //如果删除前后的员工相同，关闭所有关联页面；否则刷新父页面
                    try {
                        // A missing "depempid" is treated as a different employee, so only the
                        // parent is refreshed.
                        Long depEmpIdFromErmanFile = (Long) customParams.get("depempid");
                        Long depEmpId = getModel().getDataEntity().getLong("depemp.id");
                        // Equal ids close the whole chain of related pages; otherwise the parent
                        // shows the success message and refreshes, and sendFormAction pushes both
                        // to its client.
                        if (Objects.equals(depEmpIdFromErmanFile, depEmpId)) {
                            closeRelatedPageAndShowMsg();
                        } else {
                            getView().getParentView().showSuccessNotification(ResManager.loadKDString("删除成功", "EmpPosOrgRelReviseDetailPlugin_5", "hr-hspm-formplugin", new Object[0]));
                            getView().getParentView().invokeOperation("refresh");
                            getView().sendFormAction(getView().getParentView());
                        }
                    } catch (Exception e){
                        //捕获所有异常并记录日志
                        LOG.error("hspm_revempposorgrel delete error", e);
                        // A failure while closing or refreshing is logged, and only this view
                        // shows the success message, since the delete itself has already
                        // succeeded.
                        getView().showSuccessNotification(ResManager.loadKDString("删除成功", "EmpPosOrgRelReviseDetailPlugin_5", "hr-hspm-formplugin", new Object[0]));
                    }
                }
                break;
            case "saveconfirm":
                if (eventArgs.getOperationResult().isSuccess()) {
                    // With an end date the save goes straight on to revisesave; without one the
                    // user has to confirm first.
                    Date endDate = dataEntity.getDate("enddate");
                    //当结束日期为空时，弹个提示框
                    if (Objects.nonNull(endDate)) {
                        getView().invokeOperation("revisesave");
                    } else {
                        // Cancel is relabelled as going back to fill in and Yes as save; the
                        // answer returns to this plugin under the callback id saveconfirm.
                        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回填写",
                                "EmpPosOrgRelReviseDetailPlugin_1", "hr-hspm-formplugin", new Object[0]));
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("保存",
                                "EmpPosOrgRelReviseDetailPlugin_2", "hr-hspm-formplugin", new Object[0]));
                        String msg = ResManager.loadKDString("检测到结束日期还未填写，请再次确认：",
                                "EmpPosOrgRelReviseDetailPlugin_3", "hr-hspm-formplugin", new Object[0]);
                        // The {0} placeholder receives the line separator, splitting the detail
                        // text over two lines.
                        String msgDetail = MessageFormat.format(ResManager.loadKDString("若不填写结束日期，表示任职还在进行中;{0}或暂时还不确定任职结束日期，需确定后再填写",
                                "EmpPosOrgRelReviseDetailPlugin_4", "hr-hspm-formplugin", new Object[0]), System.lineSeparator());
                        getView().showConfirm(msg, msgDetail, MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("saveconfirm", this), btnNameMaps);
                    }
                }
                break;
            default:
                super.afterDoOperation(eventArgs);
        }
    }

    @Override
    protected boolean isNeedShowAfterSave(String fieldName, DynamicObject curDyn, DynamicObject newHisDyn) {
        // posstatus always gives true; position gives true only when both the current and the new
        // record carry the job position type value, and any other field gives false. Example: both
        // records of the job type give true for position, while a current job type and a different
        // new type give false.
        String curAPositionType = curDyn.getString("apositiontype");
        String newAPositionType = newHisDyn.getString("apositiontype");

        boolean aPositionTypeIsSame = HRStringUtils.equals(curAPositionType, PositionTypeEnum.POSITIONTYPE_JOB.getValue())
                && HRStringUtils.equals(curAPositionType, newAPositionType);

        List<String> specialFieldList = Collections.singletonList("posstatus");

        return (fieldName.equals("position") && aPositionTypeIsSame )
                || specialFieldList.contains(fieldName);
    }

    /**
     * Requires this view to sit six levels below the application home view that owns the
     * _submaintab_ tab. The fifth parent stays open: its tab is activated and it is refreshed,
     * then parents four down to one are closed from the outermost inward, each sendFormAction
     * pushing the queued action to that page's client.
     */
    private void closeRelatedPageAndShowMsg() {
        //当前视图，为了发送动作到其他页面
        IFormView curView = getView();

        //逐级获取当前视图的父视图
        IFormView parentView1 = curView.getParentView();
        IFormView parentView2 = parentView1.getParentView();
        IFormView parentView3 = parentView2.getParentView();
        IFormView parentView4 = parentView3.getParentView();
        IFormView parentView5 = parentView4.getParentView();
        IFormView appHomeView = parentView5.getParentView();

        //得到父视图的appHomeview，通过_submaintab_找到顶端的tab
        Tab appHomeTab = (Tab) appHomeView.getControl("_submaintab_");

        //激活parentView5所在的页签
        String ermanFileListpageId = parentView5.getPageId();
        appHomeTab.activeTab(ermanFileListpageId);
        getView().sendFormAction(appHomeView);

        //刷新页面
        parentView5.invokeOperation("refresh");
        getView().sendFormAction(parentView5);

        //逐级关闭其余父视图
        parentView4.close();
        getView().sendFormAction(parentView4);

        parentView3.close();
        getView().sendFormAction(parentView3);

        parentView2.close();
        getView().sendFormAction(parentView2);

        parentView1.close();
        getView().sendFormAction(parentView1);

        getView().sendFormAction(getView().getParentView());

        // The message names the person of the deleted record and offers only an OK button; this
        // view closes right after showing it.
        String personName = getModel().getDataEntity().getString("person.name");
        String msg = String.format(ResManager.loadKDString("%s信息已发生变更，将为您关闭所有关联信息页面。",
                "PersonReviseDetailEdit_7", "hr-hspm-formplugin", new Object[0]), personName);

        getView().showConfirm(msg, MessageBoxOptions.OK, ConfirmTypes.Default, null);
        getView().close();
    }



}
