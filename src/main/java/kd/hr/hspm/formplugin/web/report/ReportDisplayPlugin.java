/*
 * Lets a user choose the fields a report displays by checking nodes in a tree built from a query
 * entity's select fields. beforeBindData groups the select fields under the main entity or under
 * their join entity, turns them into tree nodes, and caches the node map and the root node in the
 * page cache. Checking a node adds a pair of rows to the "showentity" and "detailshowentity"
 * entries. Unchecking removes rows, and a "check" cache map from node id to row index tracks which
 * fields have rows. Default fields are re-checked when unchecked, and search steps through matches
 * over repeated Enter presses.
 */
package kd.hr.hspm.formplugin.web.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.common.constants.report.enums.SortRuleEnum;
import kd.hr.hspm.formplugin.web.report.helper.ReportDisplayHelper;

import net.sf.json.JSONObject;

/**
 * hspm 展示字段
 *
 */
public class ReportDisplayPlugin extends ReportPlanPlugin implements TreeNodeCheckListener, SearchEnterListener {
    private static final String KEY_SEARCH = "searchap";
    /**
     * Id of the synthetic root node; checkNode skips it and its direct children, which are the
     * entity group nodes.
     */
    private static final String KEY_ROOT = "billheadnode";
    /**
     * Group key for select fields whose alias prefix matches no join entity.
     */
    private static final String MAINCODE = "main";
    /**
     * Page cache key of the node-id map. Readers get its values back as property maps and rebuild
     * TreeNode objects from them through JSONObject.
     */
    private static final String CACHE_TREE = "tree";
    /**
     * Page cache key of the whole root TreeNode, which search uses to find matching nodes by text.
     */
    private static final String CACHE_ROOTNODE = "rootnode";
    private static final String FIELD_PARENTID = "parentid";
    private static final String FIELD_TEXT = "text";

    /**
     * The check listener is added only for plans that are not system preset, so a preset plan's
     * tree never changes the entries. The search listener is added in every case.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        IFormView view = this.getView();
        Boolean isSys = (Boolean)this.getModel().getValue("issyspreset");
        if (!isSys) {
            TreeView treeView = view.getControl("treeviewap");
            treeView.addTreeNodeCheckListener(this);
        }
        Search search = view.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        IFormView view = this.getView();

        String page = ReportDisplayHelper.getQueryPage(view);

        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(page);

        List<QuerySelectField> fields = queryEntityType.getSelectFields();

        List<JoinEntity> joinEntityList = queryEntityType.getJoinEntitys();
        // Collectors.toMap throws IllegalStateException if two join entities share an alias.
        Map<String, String> joinEntityAliasMap
                = joinEntityList.stream().collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getDisplayName));

        // Produces one group node per entity, each holding one child per select field.
        List<QueryEntityTreeNode> queryEntityList = convertListType(joinEntityAliasMap, fields);

        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(page);
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainType, queryEntityList);
        parameter.setIncludePKField(true);
        TreeView treeView = view.getControl("treeviewap");
        this.buildBillTreeNodes(treeView, parameter);
        // Resets the dirty flag after the tree is built, so opening the form is not seen as an
        // unsaved edit.
        this.getModel().setDataChanged(false);
    }


    /**
     * A new plan starts with the default fields checked. Each default node is checked in the tree
     * and passed through handleNodeCheck, which creates the entry rows for it.
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            IFormView view = this.getView();
            TreeView treeView = this.getControl("treeviewap");
            HRPageCache pageCache = new HRPageCache(view);
            Map<String, LinkedHashMap<String, Object>> nodeMap = pageCache.get(CACHE_TREE, Map.class);
            ReportDisplayHelper.DEFAULT_NODE_SET.forEach(item -> {
                // The cached node is a property map, so it is rebuilt into a TreeNode before
                // checkNodes can use it.
                JSONObject nodeJson = JSONObject.fromObject(nodeMap.get(item));
                List<TreeNode> nodeList = new ArrayList<>(10);
                TreeNode treeNode = (TreeNode) JSONObject.toBean(nodeJson, TreeNode.class);
                nodeList.add(treeNode);
                treeView.checkNodes(nodeList);
                this.handleNodeCheck(treeView, item);
            });
        }
    }


    /**
     * 搜索
     *
     * @param evt
     */
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        IFormView view = this.getView();
        TreeView control = (TreeView)this.getControl("treeviewap");
        HRPageCache hrPageCache = new HRPageCache(view);
        TreeNode rootNode = hrPageCache.get(CACHE_ROOTNODE, TreeNode.class);
        IPageCache pageCache = this.getPageCache();
        String searchNodesCacheKey = view.getPageId() + "_searchNodes";
        String matchNodesCacheKey = view.getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = view.getPageId() + "_oldSearchText";
        String searchIndexCacheKey = view.getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List treeNodes;
        // Cached matches are reused only when the text is unchanged (or no earlier text exists)
        // and a match list is cached. Any new text rebuilds both lists and resets the index to 0.
        boolean flag = (oldSearchText == null || oldSearchText.equals(searchText)) && !HRStringUtils.isEmpty(matchNodesCache);
        if (flag) {
            String treeView = pageCache.get(searchNodesCacheKey);
            if (HRStringUtils.isEmpty(treeView)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(treeView, TreeNode.class);
            }
        } else {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
        // With no match, the lists are recomputed and reset and a "search finished, nothing found"
        // tip is shown.
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            view.showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项", "ReportDisplayPlugin_0", "hr-hspm-formplugin", new Object[0]));
        } else {
            // The stored index is the next match to focus. With 3 matches, presses focus matches
            // 0, 1 and 2 as the index becomes 1, 2 and 3. The fourth press finds 3 ≥ 3, shows
            // "search finished" and resets to 0, so the fifth press starts over.
            if (HRStringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    control.showNode(((TreeNode)treeNodes.get(indexCache)).getParentid());
                    control.focusNode((TreeNode)treeNodes.get(indexCache));
                    ++indexCache;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else {
                    view.showTipNotification(ResManager.loadKDString("已完成搜索", "ReportDisplayPlugin_1", "hr-hspm-formplugin", new Object[0]));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // With no index stored, the first match is focused and 0 is stored, so the next
                // press focuses that match again.
                control.showNode(((TreeNode)treeNodes.get(0)).getParentid());
                control.focusNode((TreeNode)treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }

            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }

    }

    /**
     * 树结构changed 事件
     *
     * @param evt
     */
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // Runs after the tree state has changed, so a default node or default parent missing from
        // the checked ids has just been unchecked. It is re-checked and the method returns before
        // handleNodeCheck, so its entry rows are kept.
        String nodeId = (String) evt.getNodeId();
        TreeView treeView = (TreeView) evt.getSource();
        if (HRStringUtils.equals("treeviewap", treeView.getKey())) {
            List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();
            // A default field node or its parent node is re-checked when it is missing from the
            // checked list.
            boolean isUncheckDefaultField = (ReportDisplayHelper.DEFAULT_NODE_SET.contains(nodeId) ||
                    ReportDisplayHelper.DEFAULT_PARENT_NODE_SET.contains(nodeId)) &&
                            !selectNodeIds.contains(nodeId);
            if (isUncheckDefaultField) {
                HRPageCache pageCache = new HRPageCache(getView());
                Map<String, LinkedHashMap<String, Object>> nodeMap = pageCache.get(CACHE_TREE, Map.class);
                JSONObject nodeJson = JSONObject.fromObject(nodeMap.get(nodeId));
                TreeNode treeNode = (TreeNode) JSONObject.toBean(nodeJson, TreeNode.class);
                List<TreeNode> nodeList = new ArrayList<>(10);
                nodeList.add(treeNode);
                treeView.checkNodes(nodeList);
                this.getView().showTipNotification(ResManager.loadKDString("默认字段不可移除。", "ReportDisplayPlugin_2", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            this.handleNodeCheck(treeView, nodeId);
        }

    }

    /**
     * 字段变动监听事件
     *
     * @param evt
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String propertyName = evt.getProperty().getName();
        Object newValue = evt.getChangeSet()[0].getNewValue();
        // Choosing the NONE sort rule clears the sort number to 0. Only the first change in the
        // change set is read.
        if ("sortrule".equals(propertyName) && SortRuleEnum.NONE.getType().equals(newValue)) {
            this.getModel().setValue("sortnum", 0);
        }
        //显示名称变更时校验重复
        if ("displayalias".equals(propertyName) && newValue != null) {
            // The template's %s receives the duplicated alias.
            this.handleDisplayNameChange(ResManager.loadKDString("%s显示名称重复。", "ReportDisplayPlugin_7", "hr-hspm-formplugin", new Object[0]), newValue);
        }
    }

    /**
     * 处理显示名称
     *
     * @param errMsg
     * @param value
     */
    private void handleDisplayNameChange(String errMsg, Object value) {
        // Warns when a new display alias is shared by more than one detail row. The value arrives
        // as a locale string, a locale collection (read for the current request language) or a
        // plain string.
        String addDisplayAlias = "";
        //支持多语言
        if (value instanceof ILocaleString) {
            addDisplayAlias = ((ILocaleString) value).getLocaleValue();
        } else if (value instanceof LocaleDynamicObjectCollection) {
            DynamicObject dy
                    = ((LocaleDynamicObjectCollection) value).getOrCreateItemByLocaleId(RequestContext.get().getLang().name());
            addDisplayAlias = dy.getString("displayalias");
        } else {
            addDisplayAlias = (String) value;
        }
        DynamicObjectCollection entity = this.getModel().getEntryEntity("detailshowentity");
        // Groups all detail rows by their current-locale alias. Example: rows "Name", "Name" and
        // "Age" with new value "Name" give a "Name" group of size 2, so the tip is shown. A single
        // "Name" row forms a group of one and stays silent.
        Map<String, List<DynamicObject>> displayAliasListMap =
                entity.stream().
                        collect(Collectors.groupingBy(dy ->
                                dy.getLocaleString("displayalias").getLocaleValue()
                        ));
        Set<Map.Entry<String, List<DynamicObject>>> entries = displayAliasListMap.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            List<DynamicObject> dyList = entry.getValue();
            if (dyList.size() > 1) {
                String displayAlias = entry.getKey();
                if (HRStringUtils.equals(addDisplayAlias, displayAlias)) {
                    this.getView().showTipNotification(String.format(errMsg, displayAlias));
                }
            }
        }
    }

    /**
     * 处理树结构勾选事件
     *
     * @param treeView
     * @param nodeId
     */
    private void handleNodeCheck(TreeView treeView, String nodeId) {
        // Chooses the path by whether the event node is now checked. The check path adds rows for
        // every checked node not yet mapped. The uncheck path removes rows for mapped nodes that
        // are no longer checked.
        IFormView view = this.getView();
        HRPageCache pageCache = new HRPageCache(view);
        Map<String, LinkedHashMap<String, Object>> nodeMap = pageCache.get(CACHE_TREE, Map.class);
        Map<String, Integer> checkMap = pageCache.get("check", Map.class);

        List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();
        //选中条件状态变更
        if (!selectNodeIds.isEmpty() && selectNodeIds.contains(nodeId)) {
            this.checkNode(selectNodeIds, nodeMap, checkMap);
        } else {
            this.unCheckNode(selectNodeIds, checkMap, pageCache);
        }
        // The label total is the number of mapped fields after the change. The map is written back
        // afterwards because both paths modify it in place.
        ReportDisplayHelper.setLblTotal(view, checkMap.size());
        pageCache.put("check", checkMap);
    }

    /**
     * 字段选中状态事件
     *
     * @param selectNodeIds
     * @param nodeMap
     * @param checkMap
     */
    private void checkNode(List<String> selectNodeIds, Map<String, LinkedHashMap<String, Object>> nodeMap,
                           Map<String, Integer> checkMap) {
        // Creates a detail row and a show row for each checked field node that has no mapping yet.
        // Already-mapped ids are skipped, so re-running over the full checked list adds only new
        // fields.
        IDataModel model = this.getModel();
        for (String selectNodeId : selectNodeIds) {
            LinkedHashMap<String, Object> selectNode = nodeMap.get(selectNodeId);
            // The root and the group nodes under it have no rows; only field nodes do.
            if (!"billheadnode".equals(selectNodeId) &&
                    !"billheadnode".equals(selectNode.get("parentid")) &&
                    !checkMap.containsKey(selectNodeId)) {
                int detailIndex = model.createNewEntryRow("detailshowentity");
                model.setValue("systemalias", selectNode.get(FIELD_TEXT), detailIndex);
                // Between beginInit and endInit the alias is set without firing the
                // property-changed handling. The duplicate check then runs once, explicitly, with
                // the message that points to advanced settings.
                model.beginInit();
                String displayAlias = (String) selectNode.get(FIELD_TEXT);
                model.setValue("displayalias", displayAlias, detailIndex);
                model.endInit();
                model.setValue("shownodeid", selectNodeId, detailIndex);

                int index = model.createNewEntryRow("showentity");
                model.setValue("systemalias1", selectNode.get(FIELD_TEXT), index);
                model.setValue("shownodeid1", selectNodeId, index);
                // The map keeps the detail row index. unCheckNode deletes that same index from
                // both entries, which relies on each field adding one row to each entry in step.
                checkMap.put(selectNodeId, detailIndex);
                //控制显示部分详情的删除操作
                ReportDisplayHelper.hideDel(this.getView(), selectNodeId, index);
                // The new row already holds this alias, so its group reaches size 2 only when
                // another row shares it.
                this.handleDisplayNameChange(ResManager
                        .loadKDString("%s显示名称重复，请前往高级设置修改字段显示名。", "ReportDisplayPlugin_9",
                                "hr-hspm-formplugin", new Object[0]), displayAlias);
            }

        }
    }

    /**
     * 字段取消选中状态事件
     *
     * @param selectNodeIds
     * @param checkMap
     * @param pageCache
     */
    private void unCheckNode(List<String> selectNodeIds, Map<String, Integer> checkMap, HRPageCache pageCache) {
        // Gathers the row indices of mapped fields no longer checked and deletes them from both
        // entries at once.
        Iterator<Map.Entry<String, Integer>> it = checkMap.entrySet().iterator();
        List<Integer> rows = Lists.newArrayListWithExpectedSize(selectNodeIds.size());
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            if (!selectNodeIds.contains(entry.getKey())) {
                rows.add(entry.getValue());
            }
        }
        IDataModel dataModel = this.getModel();
        int[] removeRows = rows.stream().mapToInt(Integer::valueOf).toArray();
        dataModel.deleteEntryRows("showentity", removeRows);
        dataModel.deleteEntryRows("detailshowentity", removeRows);
        // Row positions shift after the deletion, so the map is refilled by the helper instead of
        // being edited entry by entry.
        ReportDisplayHelper.buildCheckMap(getView(), checkMap, pageCache);
    }

    /**
     * 构建字段树下的数据
     *
     * @param treeView
     * @param parameter
     */
    private void buildBillTreeNodes(TreeView treeView, QueryEntityTreeBuildParameter parameter) {
        // The root has an empty parent id and KEY_ROOT as its id. It is opened so the groups show
        // at once.
        TreeNode billNode = new TreeNode("", KEY_ROOT, "");
        billNode.setIsOpened(true);
        List<TreeNode> fldNodes = this.createNode(parameter.getQueryEntityList(), KEY_ROOT);
        Map<String, TreeNode> nodeMap = Maps.newHashMapWithExpectedSize(fldNodes.size());
        Map<String, Integer> checkMap = new HashMap<>(16);
        List<TreeNode> checkNodes = new ArrayList(checkMap.size());
        Iterator nodeIterator = fldNodes.iterator();
        HRPageCache pageCache = new HRPageCache(this.getView());
        // Fields already present in the map from the helper are collected so they start checked
        // and count toward the label total.
        ReportDisplayHelper.buildCheckMap(this.getView(), checkMap, pageCache);
        while (nodeIterator.hasNext()) {
            TreeNode node = (TreeNode) nodeIterator.next();
            nodeMap.put(node.getId(), node);
            if (checkMap.containsKey(node.getId())) {
                checkNodes.add(node);
            }
        }
        pageCache.put(CACHE_TREE, nodeMap);
        ReportDisplayHelper.setLblTotal(getView(), checkNodes.size());

        // Group nodes name KEY_ROOT as their parent, which is not in the map, so they are hung
        // under the root. Field nodes find their group by alias. The lookup goes through the map,
        // so list order does not matter.
        for (TreeNode node : fldNodes) {
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }
        treeView.addNode(billNode);
        // The root is cached after its subtree is complete, so search works on the full tree.
        pageCache.put(CACHE_ROOTNODE, billNode);
        treeView.checkNodes(checkNodes);
    }

    /**
     * Flattens the two-level list into TreeNodes recursively, with each child listed before its
     * parent. A null list gives an empty result.
     */
    private List<TreeNode> createNode(List<QueryEntityTreeNode> queryEntityList, String parentId) {
        List<TreeNode> nodes = new ArrayList<>();
        if (queryEntityList != null) {
            for (QueryEntityTreeNode queryEntity : queryEntityList) {
                List<QueryEntityTreeNode> nextNodes = queryEntity.getChildList();
                String displayName = queryEntity.getEntityName();
                if (nextNodes != null) {
                    List<TreeNode> childNode = this.createNode(nextNodes, queryEntity.getEntityAlias());
                    nodes.addAll(childNode);
                    // A group label shows its child count. For example, group "Org" with 3 fields
                    // becomes "Org(3个)".
                    displayName = MessageFormat.format(
                            ResManager.loadKDString("{0}({1}个)", "ReportDisplayPlugin_5", "hr-hspm-formplugin",
                                    new Object[0]), displayName, childNode.size());
                } else {
                    // A leaf label keeps only the text before the first dot, so "Dept.Name" shows
                    // as "Dept".
                    displayName = displayName.split("\\.")[0];
                }

                // The node id is the entity alias. For fields this is the full select alias, which
                // the check map and entries use as the node id.
                TreeNode queryentityNode = new TreeNode(parentId, queryEntity.getEntityAlias(), displayName);

                nodes.add(queryentityNode);
            }
        }
        return nodes;
    }

    /**
     * Groups select fields by the part of their alias before the first dot. A prefix matching a
     * join alias puts the field under that join's group. Any other prefix puts it under the main
     * group.
     */
    private static List<QueryEntityTreeNode> convertListType(Map<String, String> joinEntityAliasMap, List<QuerySelectField> list) {
        List<QueryEntityTreeNode> secondList = new ArrayList<>();
        Map<String, List<QueryEntityTreeNode>> pages = new HashMap<>(32);
        //迭代源数据
        for (QuerySelectField querySelectField : list) {
            String page = MAINCODE;
            String entityName = ResManager.loadKDString("人事业务档案", "ReportDisplayPlugin_6", "hr-hspm-formplugin", new Object[0]);
            String name = querySelectField.getLocaleDisplayName().getLocaleValue();
            String entityAlias = querySelectField.getAlias().split("\\.")[0];
            //关联再处理
            if (joinEntityAliasMap.containsKey(entityAlias)) {
                page = entityAlias;
                entityName = joinEntityAliasMap.get(entityAlias);
                // Strips the join's display name and dot from the front of the field name, taken
                // literally through Pattern.quote. Example: alias "org.name" with join "org"→"Org"
                // and display name "Org.Name" yields group "org" and child name "Name".
                name = name.replaceFirst(Pattern.quote(entityName + "."), "");
            }
            //第一级对象
            if (!pages.containsKey(page)) {
                // A group node is created the first time its key appears, so groups follow the
                // order of first appearance. The group's entity number is the id of that first
                // field.
                QueryEntityTreeNode secondEntityTreeNode = new QueryEntityTreeNode();
                secondEntityTreeNode.setEntityNumber(querySelectField.getId());
                String basePage = ResManager.loadKDString("基础页面", "ReportDisplayPlugin_8", "hr-hspm-formplugin", new Object[0]);
                // A group name ending with the base-page label has that label removed.
                if (entityName.endsWith(basePage)) {
                    entityName = entityName.replace(basePage, "");
                }
                secondEntityTreeNode.setEntityName(entityName);
                secondEntityTreeNode.setEntityAlias(page);
                List<QueryEntityTreeNode> queryList = new ArrayList<>(list.size());
                secondEntityTreeNode.setChildList(queryList);
                secondList.add(secondEntityTreeNode);
                pages.put(page, queryList);
            }
            //第二级对象
            List<QueryEntityTreeNode> queryList = pages.get(page);
            QueryEntityTreeNode childEntityTreeNode = new QueryEntityTreeNode();
            childEntityTreeNode.setEntityNumber(querySelectField.getId());
            childEntityTreeNode.setEntityName(name);
            childEntityTreeNode.setEntityAlias(querySelectField.getAlias());
            queryList.add(childEntityTreeNode);
        }
        return secondList;
    }

    /**
     * 保存钩子方法
     */
    @Override
    protected void handleOtherSave() {
        // After the parent save handling, the detail rows are handed to the helper for link detail
        // processing.
        super.handleOtherSave();
        DynamicObjectCollection entity = this.getModel().getEntryEntity("detailshowentity");
        //处理链接详情信息
        ReportDisplayHelper.addLinkInfoPage(this.getView(), entity);
    }

    /**
     * 操作前传入报表查询页面
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation carries the query page id as the variable "reportpage".
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        formOperate.getOption().setVariableValue("reportpage", ReportDisplayHelper.getQueryPage(this.getView()));
    }
}
