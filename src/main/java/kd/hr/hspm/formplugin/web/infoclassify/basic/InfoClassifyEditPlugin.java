/*
 * Drives an info-classify edit form: it shows only the save or the update button that fits the
 * form status, and closes the form once a save or update succeeds or has nothing to do.
 * beforeBindData picks the buttons, and afterBindData clears the changed flag so an untouched form
 * counts as unchanged. beforeDoOperation and afterDoOperation both map the operation key through
 * InfoClassifyFormOperateEnum and ignore keys it does not know. They then end in
 * saveOrUpdateAfterDoOperation, which hands the primary key to the parent window. During import,
 * queryImportBasedata replaces the ids of person entities with ids looked up through
 * ImportBasedataHelper.
 */
package kd.hr.hspm.formplugin.web.infoclassify.basic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.business.helper.ImportBasedataHelper;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;
import kd.sdk.hr.hspm.common.enums.InfoClassifyFormOperateEnum;

/**
 * 当前插件已作废
 */
@Deprecated
public class InfoClassifyEditPlugin extends HRDataBaseEdit implements UploadListener {
	private static final Log LOGGER = LogFactory.getLog(InfoClassifyEditPlugin.class);

	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);

		FormView view = (FormView) getView();
		// EDIT hides save, ADDNEW hides update, and any other status hides both buttons.
		if (view.getStatus() == OperationStatus.EDIT) {
			view.setVisible(Boolean.FALSE, InfoClassifyFormOperateEnum.FORM_BTN_SAVE.getKey());
		} else if (view.getStatus() == OperationStatus.ADDNEW) {
			view.setVisible(Boolean.FALSE, InfoClassifyFormOperateEnum.FORM_BTN_UPDATE.getKey());
		} else {
			view.setVisible(Boolean.FALSE, InfoClassifyFormOperateEnum.FORM_BTN_SAVE.getKey());
			view.setVisible(Boolean.FALSE, InfoClassifyFormOperateEnum.FORM_BTN_UPDATE.getKey());
		}
	}

	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);

		// 绑定数据后重置修改状态，未编辑直接保存时不提示 “内容已修改”
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate formOperate = ((FormOperate) args.getSource());
		InfoClassifyFormOperateEnum operateKeyEnum = InfoClassifyFormOperateEnum
				.getInfoClassifyListOperateEnumByOperateKey(formOperate.getOperateKey());
		if (HRObjectUtils.isEmpty(operateKeyEnum)) {
			return;
		}

		// With no changes, the update key cancels the operation but still returns the key and
		// closes the form, while any other mapped key cancels and closes without returning data.
		boolean dataChanged = getModel().getDataChanged();
		if (operateKeyEnum == InfoClassifyFormOperateEnum.FORM_BTN_UPDATE) {
			beforeDoOperationForFormBtnSave(args, dataChanged);
		} else {
			if (!dataChanged) {
				args.setCancel(true);
				getView().close();
			}
		}
	}

	/**
	 * Called only for the update key. Cancelling and then returning the existing primary key means
	 * the parent still receives a result when nothing was edited.
	 */
	protected void beforeDoOperationForFormBtnSave(BeforeDoOperationEventArgs args, boolean dataChanged) {
		if (!dataChanged) {// 视图数据未发生变更时，取消操作并直接返回
			args.setCancel(true);

			saveOrUpdateAfterDoOperation();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		FormOperate formOperate = ((FormOperate) args.getSource());
		InfoClassifyFormOperateEnum operateKeyEnum = InfoClassifyFormOperateEnum
				.getInfoClassifyListOperateEnumByOperateKey(formOperate.getOperateKey());
		if (HRObjectUtils.isEmpty(operateKeyEnum)) {
			return;
		}

		OperationResult operationResult = args.getOperationResult();
		// A failed operation leaves the form open, and nothing is sent to the parent.
		if (!operationResult.isSuccess()) {
			return;
		}

		// 根据formkey查询实体配置
		String entityId = this.getView().getEntityId();
		InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO = InfoClassifyEntityKeyDTO.getEntityKeyEnumByFormKey(entityId);
		// If the form key has no registered entity configuration, the error is logged and the form
		// stays open even after a successful operation.
		if (infoClassifyEntityKeyDTO == null) {
			LOGGER.error("hspm_infoclassifycnf is empty,please register");
			return;
		}

		switch (operateKeyEnum) {
		case FORM_BTN_SAVE:

			afterDoOperationForFormBtnSave(args, infoClassifyEntityKeyDTO);
			break;

		case FORM_BTN_UPDATE:
			afterDoOperationForFormBtnUpdate(args, infoClassifyEntityKeyDTO);
			break;
		default:
			break;
		}
	}

	protected void afterDoOperationForFormBtnSave(AfterDoOperationEventArgs args,
			InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {

		saveOrUpdateAfterDoOperation();
	}

	protected void afterDoOperationForFormBtnUpdate(AfterDoOperationEventArgs args,
			InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {

		saveOrUpdateAfterDoOperation();
	}

	protected void saveOrUpdateAfterDoOperation() {
		/**
		 * 将主键返回父窗口并关闭弹框
		 */
		getModel().setDataChanged(false);
		// The changed flag is cleared first so that close() does not prompt about unsaved data.
		// The cast requires the primary key to be a Long.
		Long pkValue = (Long) getModel().getDataEntity().getPkValue();
		this.getView().returnDataToParent(pkValue);

		this.getView().close();
	}

	/**
	 * 导入时查询基础资料，替换为核心人力云基础资料的id
	 */
	@SuppressWarnings("unused")
	public void queryImportBasedata(QueryImportBasedataEventArgs args) {
		List<String> hisBaseDataEntityList = getHisBaseDataEntityList();

		// The search result maps each base-data entity to its id list. Only the lists for entities
		// in hisBaseDataEntityList are rewritten, and all others are left as they are.
		args.getSearchResult().forEach((item, ids) -> {
			String entityId = item.getEntityNumber();
			if (hisBaseDataEntityList.contains(entityId)) {
				queryAndSetImportBaseData(ids, entityId);
			}
		});
	}

	/**
	 * 获取需要关联查询核心云基础资料的实体
	 */
	protected List<String> getHisBaseDataEntityList() {
		// A new list is built on each call, so overriding methods can return a different set of
		// entities.
		List<String> hisBaseDataEntityList = new ArrayList<>();
		hisBaseDataEntityList.add("hrpi_person");// 人员库
		hisBaseDataEntityList.add("hrpi_personf7query");// 人员F7专用

		return hisBaseDataEntityList;
	}

	/**
	 * 查询核心云部署领域基础资料实体id，并设置当前集合
	 */
	protected void queryAndSetImportBaseData(List<Object> ids, String entityId) {
		DynamicObjectCollection idCol = ImportBasedataHelper.queryImportHisBaseData(ids, entityId);
		// The list is emptied and refilled in place because the search result holds this same list
		// object. For example, ids [a, b] become the "id" values of the returned rows, and if the
		// helper returns no rows the list ends up empty.
		ids.clear();
		ids.addAll(idCol.stream().map(dy -> dy.get("id")).collect(Collectors.toList()));
	}

	/**
	 * 设置字段是否必录
	 */
	protected void setMustInput(String field, boolean mustInput) {
		FieldEdit fieldEdit = (FieldEdit) this.getControl(field);
		fieldEdit.setMustInput(mustInput);

		// 设置实体属性是否必录
		IDataEntityProperty iDataEntityProperty = this.getModel().getDataEntity().getDynamicObjectType().getProperties()
				.get(field);
		// Property types other than BasedataProp and FieldProp get only the control-level setting.
		if (iDataEntityProperty instanceof BasedataProp) {
			BasedataProp basedataProp = (BasedataProp) iDataEntityProperty;
			basedataProp.setMustInput(mustInput);
		} else if (iDataEntityProperty instanceof FieldProp) {
			FieldProp fieldProp = (FieldProp) iDataEntityProperty;
			fieldProp.setMustInput(mustInput);
		}
		// Refreshes the control so the required marker shows at once.
		getView().updateView(field);
	}

}
