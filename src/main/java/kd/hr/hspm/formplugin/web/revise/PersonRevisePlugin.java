/*
 * Drives a revision page for one person's information set: on bind it loads the set's history
 * versions and either shows an empty state and opens a new record for editing, or selects the
 * newest version of the first business object and opens it read-only. A list control reports
 * selection changes through customEvent. When the page cache flag isediting is "1", the switch
 * waits for a confirm dialog, and its callback reads the target id cached under toChangeHisid. The
 * show parameter's custom params carry entity names, person ids and mode flags between the
 * handlers, and cacheFormShowParameter is called after some changes so they persist. Closing the
 * page refreshes the parent view.
 */
package kd.hr.hspm.formplugin.web.revise;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.revise.PersonReviseService;
import kd.sdk.hr.hspm.business.repository.CommonQueryRepository;
import kd.sdk.hr.hspm.common.constants.PersonReviseConstants;

@SuppressWarnings({"unchecked", "serial"})
public class PersonRevisePlugin extends AbstractFormPlugin implements PersonReviseConstants {

	// These fields are filled from the show parameter in afterBindData, and confirmCallBack later
	// reads entityName; the other handlers re-read the params directly.
	String entityName;
	Long employeeId;
	Long ermanFileId;
	Long personId;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "toolbarap" });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityname");
		employeeId = (Long) this.getView().getFormShowParameter().getCustomParam("employeeid");
		ermanFileId = (Long) this.getView().getFormShowParameter().getCustomParam("ermanfileid");
		personId = (Long) this.getView().getFormShowParameter().getCustomParam("personid");
		PersonReviseService personReviseService = new PersonReviseService(true,entityName);
		//当前信息集是否一条数据也没有，历史数据包括有效的，失效的   有可能是新任职，有可能是没有调任

		DynamicObject[] hisVersions = personReviseService.getHisVersions(entityName, employeeId, ermanFileId,
				personId, false, false, true);
		// Empty means the set has no history at all, valid or invalid; this query passes false as
		// the second flag, while the re-query below passes true to feed the list control.
		if (hisVersions.length == 0) {
			this.showNoDataFlex(this.getView());
			//进入编辑档案
			String reviseEntityName = (String) this.getView().getFormShowParameter()
					.getCustomParam("reviseentityname");
			// The new record's id is generated ahead of time from entityName's id sequence and
			// handed to the edit page as its id.
			Long newId= ORM.create().genLongId(entityName);
			// This is set after showNoDataFlex has run, so that method's formSource check sees
			// only the value the page was opened with.
			customParams.put("formSource", "nodatanewbo");
			personReviseService.openDetailEditRevise(String.valueOf(newId),reviseEntityName,this.getView(),customParams);
			// With an empty boid and an empty history id, the list control has nothing to select.
			personReviseService.customControlInitData(hisVersions,  "","", "updatelist", this.getView());
		} else {
			this.showDataFlex(this.getView());
			//默认选中最后一条数据

			String selectedBoId = hisVersions[0].getString("boid");
			// Only the business object of the first returned version is considered; its versions
			// are ordered newest bsed first, so index 0 is the latest and its history id is opened
			// in view mode.
			List<DynamicObject> curSelectBoDataList = sortDynList(hisVersions, selectedBoId);
			String selectedHisId = curSelectBoDataList.get(0).getString("id");
			// The list is re-queried with the second flag true before the control is filled, while
			// the selection above comes from the first query.
			hisVersions = personReviseService.getHisVersions(entityName, employeeId, ermanFileId, personId, false, true, true);

			personReviseService.customControlInitData(hisVersions,  selectedBoId,selectedHisId, "updatelist", this.getView());

			// Stored under id so the view page, which receives customParams, shows the selected
			// history record.
			customParams.put("id", selectedHisId);
			//默认进入查看态
			personReviseService.openDetailViewRevise(selectedHisId,(String) customParams.get("reviseentityname"), getView(),customParams);
		}
	}
	/**
	 *  获取当前选中boid下的数据
	 * */
	private List<DynamicObject> sortDynList(DynamicObject[] hisVersions, String selectedBoId) {
		// Keeps only versions whose boid equals selectedBoId; equals is called on selectedBoId, so
		// it must be non-null.
		List<DynamicObject> curSelectBoDataList = Arrays.stream(hisVersions).filter(version -> {
            return selectedBoId.equals(version.getString("boid"));
        }).collect(Collectors.toList());
        Collections.sort(curSelectBoDataList, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // The arguments are reversed to sort descending, so for two versions of one boid
                // the one with the later bsed comes first; bsed must be non-null on every kept
                // version, or compareTo throws.
                return o2.getDate("bsed").compareTo(o1.getDate("bsed"));
            }
        });
		return curSelectBoDataList;
	}

	private void setNewBoLabel(Map<String, Object> customParams) {
		String groupName = (String) customParams.get("groupname");
		Label newBoLabel = (Label) this.getControl("newbolabel");
		// groupname fills the %s of the localized template under key PersonRevisePlugin_0; a
		// missing groupname yields the text null through String.format.
		String text = String.format(ResManager.loadKDString("新增%s", "PersonRevisePlugin_0", "hr-hspm-formplugin"), groupName);
		newBoLabel.setText(text);
	}

	private void setNoDataLeftLabel(Map<String, Object> customParams) {
		String groupName = (String) customParams.get("groupname");
		Label newBoLabel = (Label) this.getControl("nodataleftlabelap");
		String text = String.format(ResManager.loadKDString("暂无%s", "PersonRevisePlugin_5", "hr-hspm-formplugin"), groupName);
		newBoLabel.setText(text);
	}

	// Shows the history panel and hides both empty-state parts; afterBindData calls it only when
	// at least one version exists.
	private void showDataFlex(IFormView view) {
		view.setVisible(Boolean.TRUE, new String[] { "dataflex" });
		view.setVisible(Boolean.FALSE, new String[] { "nodataflex" });
		view.setVisible(Boolean.FALSE, new String[] { "nodataleftlabelap" });
	}

	// Switches from the empty state to the new-record layout and has the service prepare the list
	// control for a new entry named by groupname; it is reached after the nodatanewbo operation.
	private void showNewDataFlex(IFormView view) {
		view.setVisible(Boolean.TRUE, new String[] { "customcontrolfelx" });
		view.setVisible(Boolean.FALSE, new String[] { "nodataleftlabelap" });
		view.setVisible(Boolean.TRUE, new String[] { "revise_info" });
		view.setVisible(Boolean.FALSE, new String[] { "nodataflex" });
		PersonReviseService personReviseService = new PersonReviseService();
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		personReviseService.customControlNewBo(this.getView(), (String) customParams.get("groupname"));
	}

	private void showNoDataFlex(IFormView view) {
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		Object source = customParams.get("formSource");
		// Only a page opened with formSource nodata_from_ermafile goes straight to new-record
		// mode; formSource is removed so this happens once, and the show parameter is re-cached to
		// keep revisetype newbo and the removal.
		if (Objects.nonNull(source) && HRStringUtils.equals((String) source, "nodata_from_ermafile")) {
			customParams.put("revisetype", "newbo");
			customParams.remove("formSource");
			this.getView().cacheFormShowParameter();
			view.setVisible(Boolean.TRUE, new String[] { "customcontrolfelx" });
			view.setVisible(Boolean.FALSE, new String[] { "nodataleftlabelap" });
			view.setVisible(Boolean.TRUE, new String[] { "revise_info" });
			view.setVisible(Boolean.FALSE, new String[] { "nodataflex" });
			PersonReviseService personReviseService = new PersonReviseService();
			personReviseService.customControlNewBo(this.getView(), (String) customParams.get("groupname"));
		} else {
			view.setVisible(Boolean.FALSE, new String[] { "customcontrolfelx" });
			view.setVisible(Boolean.TRUE, new String[] { "nodataleftlabelap" });
			view.setVisible(Boolean.FALSE, new String[] { "revise_info" });
			view.setVisible(Boolean.TRUE, new String[] { "nodataflex" });
			customParams.put("no_data_page_show","1");
		}
		// Both labels are set in either branch, even though the no-data label is hidden in the
		// new-record branch.
		setNoDataLeftLabel(customParams);
		setNewBoLabel(customParams);
	}

	@Override
	public void customEvent(CustomEventArgs customEventArgs) {
		// Every event except changeselect from customcontrolap is ignored.
		if (!HRStringUtils.equals(customEventArgs.getKey(), "customcontrolap")
				|| !HRStringUtils.equals(customEventArgs.getEventName(), "changeselect")) {
			return;
		}
		// The event args are JSON, and the id entry is required because toString is called on it.
		Map<String, Object> paramsMap = JSONObject.parseObject(customEventArgs.getEventArgs(), Map.class);
		if (paramsMap == null) {
			return;
		}
		String hisId = paramsMap.get("id").toString();
		String baseEntityName = (String) this.getView().getFormShowParameter().getCustomParams().get("entityname");
		DynamicObject curDyn = CommonQueryRepository.getInstance().queryDataByHisId(baseEntityName,
				Long.valueOf(hisId));
		// The target id is cached before any checks so confirmCallBack can still read it after the
		// dialog closes.
		this.getPageCache().put("toChangeHisid", hisId);
		String isEditing = this.getPageCache().get("isediting");
		PersonReviseService reviseService = new PersonReviseService();
		// 数据不存在或已删除时提示刷新
		if (Objects.isNull(curDyn)
				|| HRStringUtils.equals(curDyn.getString("datastatus"), "-2")) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("数据不存在或已被删除，请刷新页面。", "PersonRevisePlugin_4", "hr-hspm-formplugin"));
		} else {
			// When isediting is "1" in the page cache, the switch is not made directly; the user's
			// answer comes back through callback id continue_change.
			if (HRStringUtils.equals(isEditing, "1")) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_change", this);
				// 当前有正在编辑的数据呢，是否继续。
				String msg = MessageFormat.format(ResManager.loadKDString("检测到您正在编辑中，是否切换？{0}若切换，将丢失这些更改。", "PersonRevisePlugin_1", "hr-hspm-formplugin"),
						System.lineSeparator());
				this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
			} else {
				// Moves the list control's selection first, then opens the chosen history record
				// read-only.
				reviseService.customControlChangeSelect(hisId, this.getView());
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				reviseService.openDetailViewRevise(hisId,(String) customParams.get("reviseentityname"), this.getView(),customParams);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		if ("continue_change".equals(callBackId)) {

			PersonReviseService reviseService = new PersonReviseService(false, entityName);
			// On Yes the pending id is consumed and both cache keys are cleared, so later
			// selections switch directly until isediting is set again.
			if (evt.getResult() == MessageBoxResult.Yes) {
				String hisId = this.getPageCache().get("toChangeHisid");
				this.getPageCache().remove("toChangeHisid");
				this.getPageCache().remove("isediting");
				reviseService.customControlChangeSelect(hisId, this.getView());
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				reviseService.openDetailViewRevise(hisId,(String) customParams.get("reviseentityname"), this.getView(),customParams);
			} else {
				// Otherwise the control is called with null, and both cache entries stay in place.
				reviseService.customControlChangeSelect(null, this.getView());
			}
		}
	}

	@Override
	public void pageRelease(EventObject e) {

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// reviseendandnotice is refused while isediting is "1"; otherwise the operation receives
		// the page's identifiers as string variables.
		if ("reviseendandnotice".equals(operateKey)) {
			String isEditing = this.getView().getPageCache().get("isediting");
			if (HRStringUtils.equals(isEditing, "1")) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("检测到还有更改内容未保存，请先保存。", "PersonRevisePlugin_2", "hr-hspm-formplugin"));
				args.setCancel(true);
			} else {
				String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityname");
				Long employeeId = (Long) this.getView().getFormShowParameter().getCustomParam("employeeid");
				Long ermanFileId = (Long) this.getView().getFormShowParameter().getCustomParam("ermanfileid");
				Long personId = (Long) this.getView().getFormShowParameter().getCustomParam("personid");
				String groupName = (String)this.getView().getFormShowParameter().getCustomParam("groupname");
				operate.getOption().setVariableValue("entityname", entityName);
				// String.valueOf turns a missing Long into the text null rather than failing.
				operate.getOption().setVariableValue("employeeid", String.valueOf(employeeId));
				operate.getOption().setVariableValue("ermanfileid", String.valueOf(ermanFileId));
				operate.getOption().setVariableValue("personid", String.valueOf(personId));
				operate.getOption().setVariableValue("groupname", groupName);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// nodatanewbo leaves the empty state: it switches the layout, marks the params as a new
		// record and opens an edit page on a freshly generated id of entityName.
		if ("nodatanewbo".equals(operateKey)) {
			this.showNewDataFlex(this.getView());
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			customParams.put("formSource", "nodatanewbo");
			customParams.put("revisetype", "newbo");
			String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityname");
			String reviseEntityName = (String) this.getView().getFormShowParameter()
					.getCustomParam("reviseentityname");
			PersonReviseService personReviseService = new PersonReviseService();
			Long newId = ORM.create().genLongId(entityName);
			personReviseService.openDetailEditRevise(String.valueOf(newId), reviseEntityName, this.getView(),
					customParams);
		} else if ("reviseendandnotice".equals(operateKey)) {
			if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				// 预先生成修订记录ID并缓存到表单参数
				long reviseRecordId = ORM.create().genLongId("hrpi_reviserecord");
				this.getView().getFormShowParameter().getCustomParams().put("reviserecordid",reviseRecordId);
				// Re-caching keeps reviserecordid in the stored show parameter for later requests.
				this.getView().cacheFormShowParameter();
				this.getView().showSuccessNotification(
						ResManager.loadKDString("消息发送成功", "PersonRevisePlugin_3", "hr-hspm-formplugin"));
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		IFormView view = this.getView();
		// Refreshes the parent view and sends the parent's actions to the client so the parent
		// reflects the revision once this page closes.
		view.getParentView().updateView();
		view.sendFormAction(view.getParentView());
	}
}
