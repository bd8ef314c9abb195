/*
 * Specializes the shared revise detail page for trial-period records of hrpi_trialperiod. For a
 * new record it pre-fills the entry and start dates from the employee, and it refuses a new record
 * when any history already exists. Edits to the probation length, its unit or the entry date
 * recompute the pre-regularization date, but only when that date is empty or still matches what
 * the formula gives for the values before the change, so a hand-entered date is kept. Save stamps
 * the employee and person from the parent view, and some operations reach the base after-operation
 * handling only on success.
 */
package kd.hr.hspm.formplugin.web.revise;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.repository.inforevise.EmployeeRepository;
import kd.hr.hspm.business.revise.PersonReviseService;
import kd.hr.hspm.business.revise.helper.PersonReviseHelper;
import kd.sdk.hr.hspm.common.constants.PersonReviseConstants;

public class TrialPeriodReviseDetailPlugin extends PersonReviseDetailEdit implements PersonReviseConstants {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Any of the three new-record markers triggers pre-filling, and the employee id comes from
		// the parent view's show parameter.
		if ("newbo".equals(customParams.get("revisetype")) || "nodatanewbo".equals(customParams.get("formSource"))
				|| "nodata_from_ermafile".equals(customParams.get("formSource"))) {
			Long employeeId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("employeeid");
			DynamicObject employeeDyn = EmployeeRepository.getInstance().queryByPkId(employeeId);
			// If no employee is found, the dates stay empty.
			if (Objects.isNull(employeeDyn)) {
				return;
			}
			Date workStartDate = employeeDyn.getDate("startdate");
			// The dates are set inside an init block, and the model is then marked unchanged, so
			// the pre-filled values do not count as user edits.
			getModel().beginInit();
			getModel().setValue("entrydate", workStartDate);
			getModel().setValue("startdate", workStartDate);
			getModel().endInit();
			getView().updateView("entrydate");
			getView().updateView("startdate");
			this.getModel().setDataChanged(false);

		}
	}

	@Override
	protected List<String> getData2999Field() {
		// The base class receives only enddate from this list.
		List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
		fieldList.add("enddate");
		return fieldList;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("revisesave".equals(operateKey)) {
			// revisesave writes the employee and person ids from the parent view into the record
			// before the save runs.
			Long personId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("personid");
			Long employeeId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("employeeid");
			getView().getModel().setValue("employee", employeeId);
			getView().getModel().setValue("person", personId);
		} else if ("revisenewbo".equals(operateKey)) {
			String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityname");
			Long employeeId = (Long) this.getView().getFormShowParameter().getCustomParam("employeeid");
			Long ermanFileId = (Long) this.getView().getFormShowParameter().getCustomParam("ermanfileid");
			Long personId = (Long) this.getView().getFormShowParameter().getCustomParam("personid");
			PersonReviseService personReviseService = new PersonReviseService(true,entityName);
			DynamicObject[] hisVersions = personReviseService.getHisVersions(entityName, employeeId, ermanFileId,
					personId, false, false, true);
			// Any history, valid or invalid, blocks a second trial-period record.
			if (hisVersions.length > 0) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("已有试用期信息，不允许新增。", "TrialPeriodReviseDetailPlugin_0", "hr-hspm-formplugin"));
				// 不新增：清除父页面的新增标识，释放本页新增前锁定的人员（他人锁定时基类已取消，锁不是本页的）
				PersonReviseHelper.removeNewBoFlagCacheToParentView(this.getView());
				if (!args.isCancel()) {
					PersonReviseHelper.releaseMutex((String) this.getView().getFormShowParameter().getCustomParam("reviseentityname"), personId);
				}
				args.setCancel(true);
			}
		}
	}

	@Override
	protected String getEntityName() {
		return "hrpi_trialperiod";
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args){
		super.propertyChanged(args);
		String name = args.getProperty().getName();
		// Only the first change-set entry is read, and oldValue feeds the staleness check so the
		// page date is compared with the values from before the change.
		Object newValue = args.getChangeSet()[0].getNewValue();
		Object oldValue = args.getChangeSet()[0].getOldValue();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// Each branch passes the old value of the changed field to determineIsNeedSetDate, along
		// with the current values of the other two fields.
		if("probation".equals(name)){
			Date entryDate = dataEntity.getDate("entrydate");
			String probationUnit = dataEntity.getString("probationunit");
			if(determineIsNeedSetDate(entryDate,oldValue,probationUnit)){
				if(Objects.nonNull(entryDate) && HRStringUtils.isNotEmpty(probationUnit)){
					treatPreRegularDate(entryDate, (Integer) newValue, probationUnit,newValue);
				}
			}
		} else if("probationunit".equals(name)){
			Date entryDate = dataEntity.getDate("entrydate");
			String probationUnit = dataEntity.getString("probationunit");
			DynamicProperty probationProp = dataEntity.getDynamicObjectType().getProperty("probation");
			// probation is read as the raw stored value through the data storage, and the cast
			// below assumes it holds an Integer.
			Object probationPropValue = dataEntity.getDataStorage().getLocalValue(probationProp);
			if(determineIsNeedSetDate(entryDate, probationPropValue,oldValue)){
				if(Objects.nonNull(entryDate) && !HRObjectUtils.isEmpty(probationPropValue)){
					treatPreRegularDate(entryDate, (Integer) probationPropValue, probationUnit,newValue);
				}
			}
		} else if("entrydate".equals(name)){
			Date entryDate = dataEntity.getDate("entrydate");
			DynamicProperty probationProp = dataEntity.getDynamicObjectType().getProperty("probation");
			Object probationPropValue = dataEntity.getDataStorage().getLocalValue(probationProp);
			String probationUnit = dataEntity.getString("probationunit");
			// For example, with probation 3 and unit 1, if preregulardate still equals the old
			// entry date plus 3 months, it is recomputed from the new entry date; otherwise it is
			// left as entered.
			if(determineIsNeedSetDate( (Date) oldValue,probationPropValue,probationUnit)){
				if(HRStringUtils.isNotEmpty(probationUnit) && !HRObjectUtils.isEmpty(probationPropValue)){
					treatPreRegularDate(entryDate, (Integer) probationPropValue, probationUnit,newValue);
				}
			}
		}
	}

	/**页面上预转正日期和通过公式计算出来的预转正日期是否相同*/
	private boolean determineIsNeedSetDate(Date entryDate, Object probationPropValue, Object probationUnit) {
		// Returns true when no date is set yet, false when any input is null, and otherwise
		// whether the formula date falls on the same day as the page date.
		Object preRegularDate = this.getModel().getValue("preregulardate");
		if(Objects.isNull(preRegularDate)){
			return true;
		}
		boolean allNotNullFlag = Objects.nonNull(entryDate) && Objects.nonNull(probationPropValue) && Objects.nonNull(probationUnit);
		if (allNotNullFlag) {
			Date resultDate = new Date();
			// Unit 1 adds months, unit 2 adds weeks as days times 7, and unit 3 adds days; for
			// example, probation 2 with unit 2 gives the entry date plus 14 days.
			if ("1".equals(probationUnit)) {
				resultDate = HRDateTimeUtils.addMonth(entryDate, (Integer) probationPropValue);
			} else if ("2".equals(probationUnit)) {
				resultDate = HRDateTimeUtils.addDay(entryDate, (Integer) probationPropValue*7L);
			} else if ("3".equals(probationUnit)) {
				resultDate = HRDateTimeUtils.addDay(entryDate, (Integer) probationPropValue*1);
			}
			return HRDateTimeUtils.dayEquals(resultDate,(Date)preRegularDate);
		}
		return false;
	}

	private void treatPreRegularDate(Date entryDate, Integer probation, String probationUnit,Object newValue) {
		Date resultDate = new Date();
		// A null new value clears the date, and this applies whichever of the three fields was
		// cleared.
		if(Objects.isNull(newValue)){
			resultDate = null;
		} else if ("1".equals(probationUnit)) {
			resultDate = HRDateTimeUtils.addMonth(entryDate, probation);
		} else if ("2".equals(probationUnit)) {
			resultDate = HRDateTimeUtils.addDay(entryDate, probation*7L);
		} else if ("3".equals(probationUnit)) {
			resultDate = HRDateTimeUtils.addDay(entryDate, probation*1);
		}
		// The result is written between beginInit and endInit, and the view field is then
		// refreshed explicitly.
		getModel().beginInit();
		getModel().setValue("preregulardate", resultDate);
		this.getModel().endInit();
		this.getView().updateView("preregulardate");

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		String operateKey = eventArgs.getOperateKey();
		this.getView().getFormShowParameter().getCustomParams();

		// saveconfirm and revisedeletebo reach the base handling only when they succeed; every
		// other operation always does.
		switch (operateKey) {
		case "saveconfirm":
			if (eventArgs.getOperationResult().isSuccess()) {
				super.afterDoOperation(eventArgs);
			}
			break;
		case "revisedeletebo":
			if (eventArgs.getOperationResult().isSuccess()) {
				super.afterDoOperation(eventArgs);
			}
			break;
		default:
			super.afterDoOperation(eventArgs);
			break;
		}
	}

	@Override
	protected boolean isNeedShowAfterSave(String fieldName, DynamicObject curDyn, DynamicObject newHisDyn){
		// Only regstatus is shown after save, and the record arguments are not consulted.
		List<String> specialFieldList = Collections.singletonList("regstatus");
		return specialFieldList.contains(fieldName);
	}
}
