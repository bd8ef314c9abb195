/*
 * Info-group registration form whose chosen page (pageinfo) supplies the options of two
 * multi-select combos, notEditableFields and filterfields. The options are built from that page
 * entity's fields minus system filter fields, on bind and again whenever a new page is picked.
 * After a successful save or edit, the group's page metadata is processed through
 * InfoGroupFieldHelper and the multi-view config cache of InfoGroupFieldAnalysisTask is cleared.
 */
package kd.hr.hspm.formplugin.multiviewconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hspm.business.infogroup.InfoGroupFieldHelper;
import kd.hr.hspm.business.infogroup.InfoGroupFilterFieldsHelper;
import kd.hr.hspm.business.task.InfoGroupFieldAnalysisTask;

/**
 * 信息组注册：不可编辑字段和过滤字段的选择配置
 */
public class InfoGroupRegPlugin extends HRDynamicFormBasePlugin {

	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		// A record that already has a page gets its options on bind. Without a page, both combos
		// keep whatever options they already had.
		DynamicObject pageInfo = (DynamicObject) getModel().getValue("pageinfo");
		if (pageInfo != null) {
			createMulCombo(pageInfo.getString("number"));
		}
	}

	public void propertyChanged(PropertyChangedArgs args) {
		String key = args.getProperty().getName();
		if ("pageinfo".equals(key) && args.getChangeSet()[0].getNewValue() != null) {
			// Choosing a different page replaces the options of both combos; clearing it leaves them.
			createMulCombo(((DynamicObject) args.getChangeSet()[0].getNewValue()).getString("number"));
		}
	}

	/**
	 * 信息组比对不更新 和 过滤字段 多选
	 * create combo
	 * @param pageNumber 页面实体number
	 */
	private void createMulCombo(String pageNumber) {
		MulComboEdit notEditableMulCombo = getControl("notEditableFields");
		if (notEditableMulCombo != null) {
			// 获取当前页面的字段（排除系统字段）
			List<ComboItem> items = analysisFieldsToMulCombo(pageNumber);
			// 额外加上全组配置属性
			ComboItem allGroupItem = new ComboItem();
			allGroupItem.setCaption(new LocaleString(
					ResManager.loadKDString("全组字段", "InfoGroupRegPlugin_0", "hr-hspm-formplugin")));
			// Stored as totalGroup among the selected field names and listed above the page's own
			// fields.
			allGroupItem.setValue("totalGroup");
			items.add(0, allGroupItem);
			notEditableMulCombo.setComboItems(items);
		}

		MulComboEdit filterFieldsCombo = getControl("filterfields");
		if (filterFieldsCombo != null) {
			// 获取当前页面的字段（排除系统字段）
			List<ComboItem> items = analysisFieldsToMulCombo(pageNumber);
			filterFieldsCombo.setComboItems(items);
		}
	}

	/**
	 * 将页面字段转换为下拉选项
	 *
	 * @param pageNumber 页面，动态获取实体元数据
	 * @return 下拉选项
	 */
	private List<ComboItem> analysisFieldsToMulCombo(String pageNumber) {
		Map<String, IDataEntityProperty> fields = MetadataServiceHelper.getDataEntityType(pageNumber).getAllFields();
		List<ComboItem> items = new ArrayList<>(fields.size());
		for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
			// 排除系统字段
			String name = entry.getValue().getName();
			// Fields judged system fields by InfoGroupFilterFieldsHelper.isSysFilterField never
			// become options. Each option's value is the field name.
			if (InfoGroupFilterFieldsHelper.isSysFilterField(name)) {
                continue;
            }
			// The cast assumes each field's display name is a LocaleString; any other type throws
			// ClassCastException.
			LocaleString displayName = (LocaleString) (entry.getValue().getDisplayName());
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(displayName);
			comboItem.setValue(name);
			items.add(comboItem);
		}
		return items;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
		if (HRStringUtils.equals(operate.getOperateKey(), "save")
				|| HRStringUtils.equals(operate.getOperateKey(), "edit")) {
			OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
			// Runs only for a successful save or edit; a failed or null result leaves metadata and
			// cache untouched. The two-argument call passes true, unlike the one-argument call in
			// the field list plugin.
			if (opResult != null && opResult.isSuccess()) {
				InfoGroupFieldHelper.handlePageMeta((Long) getModel().getValue("id"), true);
				InfoGroupFieldAnalysisTask.removeMultiViewConfigCache();
			}
		}
	}
}
