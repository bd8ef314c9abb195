/*
 * List of registered info groups that can show replacement names, passed by the opener in the
 * "groupname" custom map from row id to name. packageData swaps the displayed name column, and
 * filterContainerInit leaves only the name fast filter. The data provider set in
 * beforeCreateListDataProvider turns that filter's search into an id filter over the map, so
 * searching matches the displayed names. Without the map, all three leave the list as it is.
 */
package kd.hr.hspm.formplugin.multiviewconfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class InfoGroupRegListPlugin extends HRDataBaseList {

	public void packageData(PackageDataEvent evt) {
		AbstractColumnDesc src = (AbstractColumnDesc) evt.getSource();
		String key = src.getFieldKey();
		if ("name".equals(key)) {
			Map<Object, String> groupNameMap = (Map<Object, String>) getView().getFormShowParameter().getCustomParam("groupname");
			if (CollectionUtils.isEmpty(groupNameMap)) {
				return;
			}
			// The lookup uses a Long key, so the name is replaced only for maps keyed by Long ids.
			// A missing or empty name keeps the stored value.
			String groupName = groupNameMap.get(evt.getRowData().getLong("id"));
			if (HRStringUtils.isNotEmpty(groupName)) {
				evt.setFormatValue(groupName);
			}
		}
	}

	/**
	 * 适配信息组名称的过滤
	 */
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		if (!(args.getSource() instanceof BillList)) {
			return;
		}
		FormShowParameter formShowParameter = ((BillList) args.getSource()).getView().getFormShowParameter();
		Map<Object, String> groupNameMap = (Map<Object, String>) formShowParameter.getCustomParam("groupname");
		if (CollectionUtils.isEmpty(groupNameMap)) {
			return;
		}
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public List<QFilter> getQFilters() {
				List<QFilter> list = super.getQFilters();
				if (CollectionUtils.isEmpty(list)) {
					return list;
				}
				List<Long> ids = new ArrayList<>(4);
				for (Iterator<QFilter> iterator = list.iterator(); iterator.hasNext(); ) {
					QFilter filter = iterator.next();
					// Only the first filter with property "1" and a String value is examined. The
					// loop breaks after it, whatever the outcome.
					if ("1".equals(filter.getProperty()) && filter.getValue() instanceof String) {
						String value = (String) filter.getValue();
						int index = value.indexOf("#");
						// The text after the first # is the search term: for "name#abc" it is
						// "abc". With no #, or # at position 0, the filter stays untouched.
						if (index > 0) {
							String searchValue = value.substring(index + 1);
							if (HRStringUtils.isEmpty(searchValue)) {
								break;
							}
							// Each map name is checked for the term as a substring. Every matching
							// key must parse as a long, or NumberFormatException ends the query.
							for (Map.Entry<Object, String> e : groupNameMap.entrySet()) {
								if (e.getValue() != null && e.getValue().contains(searchValue) && e.getKey() != null) {
									ids.add(Long.parseLong(e.getKey().toString()));
								}
							}
							if (ids.size() == 0) {
								// -1 fills an empty id list so an id filter is still added and the
								// search does not silently widen to every row.
								ids.add(-1L);
							}
							// The original search filter is removed so it is not also applied to
							// the stored names.
							iterator.remove();
						}
						break;
					}
				}
				if (ids.size() > 0) {
					list.add(new QFilter("id", QCP.in, ids));
				}
				return list;
			}
		});
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		Map<Object, String> groupNameMap = (Map<Object, String>) getView().getFormShowParameter().getCustomParam("groupname");
		if (CollectionUtils.isEmpty(groupNameMap)) {
			return;
		}
		List<FilterColumn> list = args.getFastFilterColumns();
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		for (Iterator<FilterColumn> iterator = list.iterator(); iterator.hasNext(); ) {
			// 目前只支持匹配名称
			FilterColumn filterColumn = iterator.next();
			// Every fast filter column except name is removed, matching the search the data
			// provider rewrites.
			if (!"name".equals(filterColumn.getFieldName())) {
				iterator.remove();
			}
		}
	}
}
