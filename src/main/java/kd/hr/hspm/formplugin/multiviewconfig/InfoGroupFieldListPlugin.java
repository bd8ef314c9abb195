/*
 * Info-group field list plugin that acts only when the custom parameter map stored under "key" has
 * its own "key" entry set to "selectinfogropfield". Before binding, it calls
 * InfoGroupFieldHelper.handlePageMeta for the first selected tree node when that id is numeric,
 * marking the group in the parent view's page cache so the call is not repeated. After binding, on
 * the first bind only, it focuses and clicks the tree node whose id came in the map and hides the
 * root.
 */
package kd.hr.hspm.formplugin.multiviewconfig;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hspm.business.infogroup.InfoGroupFieldHelper;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 信息组字段列表插件
 */
public class InfoGroupFieldListPlugin extends HRDataBaseList {

	/**
	 * Page-cache flag that limits the focus, node click and root hiding to the first bind, not
	 * every rebind.
	 */
	private static final String KEY_SETFOCUS = "setfocus";

	@Override
	public void beforeBindData(EventObject object) {
		super.beforeBindData(object);
		Map<String, Object> customParam = getCcustomParam();
		if (customParam == null) {
			return;
		}
		if ("selectinfogropfield".equals(customParam.get("key"))) {
			TreeView tv = getView().getControl("treeview");
			List<String> list = tv.getTreeState().getSelectedNodeId();
			// Only the first selected node counts, and a non-digit id is skipped because
			// Long.valueOf below needs digits.
			if (CollectionUtils.isEmpty(list) || !NumberUtils.isDigits(list.get(0))) {
				return;
			}
			String focusId = list.get(0);
			// For node 123 the key is number123. It lives in the parent view's cache, so later
			// binds under the same parent skip the metadata call for that group.
			String groupCacheKey = "number" + focusId;
			IPageCache pageCache = getView().getParentView().getPageCache();
			// 是否存过
			if (!"true".equals(pageCache.get(groupCacheKey))) {
				InfoGroupFieldHelper.handlePageMeta(Long.valueOf(focusId));
				pageCache.put(groupCacheKey, "true");
			}
		}
	}

	@Override
	public void afterBindData(EventObject object) {
		super.afterBindData(object);

		if (!(getView().getFormShowParameter() instanceof ListShowParameter)) {
			return;
		}

		Map<String, Object> customParam = getCcustomParam();
		if (customParam == null) {
			return;
		}
		if ("selectinfogropfield".equals(customParam.get("key"))) {
			TreeView tv = getView().getControl("treeview");

			// 首次加载时聚焦到传入的树节点
			if (customParam.get("id") != null && !"true".equals(getView().getPageCache().get(KEY_SETFOCUS))) {
				getView().getPageCache().put(KEY_SETFOCUS, "true");
				String nodeId = customParam.get("id").toString();
				TreeNode node = new TreeNode("", nodeId, "");
				tv.focusNode(node);
				tv.treeNodeClick("", nodeId);
				tv.setRootVisible(false);
			}
		}
	}

	/**
	 * Casts the show parameter to ListShowParameter. afterBindData checks that type before calling
	 * here, beforeBindData does not.
	 */
	private Map<String, Object> getCcustomParam() {
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		return (Map<String, Object>) listShowParameter.getCustomParam("key");
	}
}
