/*
 * Renders the approval form for a person-file change request and handles its withdrawal. In
 * beforeBindData the entry rows are reordered per data entity by
 * sortMulLineTableByCreateTimeOrExt. They are then bucketed by group name, data id and
 * text-or-attachment kind. drawInfoGroup builds collapsible panels for those buckets, and
 * showTargetGroup opens a child form into each panel with its rows. The three instance maps are
 * filled while grouping, so getFullGroupName must run before getDataId and createItem for a row.
 * Withdrawal goes through itemClick, a confirm box and confirmCallBack, and checkBeforeWithDraw
 * re-checks the bill each time.
 */
package kd.hr.hspm.formplugin.web.approval;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.AdvConSummaryPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRAdvConAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hspm.business.approval.ApprovalMulLineTableOrderHelper;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.business.helper.ValueConvertHelper;
import kd.sdk.hr.hspm.business.repository.ErmanFileRepository;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.business.service.PageRegConfigService;
import kd.sdk.hr.hspm.common.enums.ClientTypeEnum;
import kd.sdk.hr.hspm.common.enums.OrderEnum;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.InfoGroupApprovalUtil;

public class InfoApprovalPlugin extends HRDynamicFormBasePlugin {

  private static final Log LOGGER = LogFactory.getLog(InfoApprovalPlugin.class);
  /**
   * Callback id passed to the confirm box in itemClick; confirmCallBack only acts when the closed
   * box carries this id.
   */
  private static final String WITHDRAW_CALLBACK = "withdrawCallBack";
  /**
   * Reads certificate records in findEduAssociation to link each certificate to its education
   * record.
   */
  private static final HRBaseServiceHelper PEREDUEXPCERT_HELPER =
      new HRBaseServiceHelper("hrpi_pereduexpcert");
  /**
   * Reads the approval bill for the form caption and for the withdraw re-check.
   */
  private static final HRBaseServiceHelper INFOAPPROVAL_HELPER =
      new HRBaseServiceHelper("hspm_infoapproval");
  /**
   * Certificate data id to linked education-record id, filled by findEduAssociation. getDataId
   * reads it so a certificate's rows fall under the same data id as their education record.
   */
  Map<Long, Long> eduAssociationMap = new HashMap<>();
  /**
   * Certificate data id to the localized certificate type name, filled by findEduAssociation.
   * createItem reads it as the display name of certificate attachments.
   */
  Map<Long, String> eduAssociationTypeMap = new HashMap<>();
  /**
   * Full group name to the first data id seen for a single-row entity in that group, filled by
   * getDataId. drawInfoGroup tests its values to know which data-id buckets belong to single-row
   * groups.
   */
  Map<String, Long> singleRowCommonId = new HashMap<>();

  /**
   * Any property change pushes the current entry rows back into the entry cache and redraws the
   * entry grid.
   */
  public void propertyChanged(PropertyChangedArgs args) {
    DynamicObjectCollection dynamicObjects = getView().getModel().getEntryEntity("entryentity");
    getModel().updateEntryCache(dynamicObjects);
    getView().updateView("entryentity");
  }

  @Override
  public void beforeBindData(EventObject eventObject) {
    super.beforeBindData(eventObject);
    // Nothing is drawn without entry rows, so an empty entry stops the form with a business
    // exception before any layout work.
    DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
    if (CollectionUtils.isEmpty(dynamicObjects)) {
      LOGGER.error("data excepiton(entryenetity is empty)");
      throw new KDBizException(
          ResManager.loadKDString("数据异常，异常原因：找不到需要审核的字段信息。", "InfoApprovalPlugin_2",
              "hr-hspm-formplugin", new Object[] {}));
    }

    // 明细处理排序。
    List<DynamicObject> sortedDynList = sortMulLineTableByCreateTimeOrExt(dynamicObjects);
    // True only when the parent view is the hspm_infoapproval list, the "my file info" case; the
    // other branch is the full review layout with base-info card and head form.
    if (isMyInfoapproval()) {
      // 设置修改人
      DynamicObject dynamicObject = getModel().getDataEntity();
      // The person's name is shown as the modifier here, instead of the modifier field used by
      // handleBaseInfoCard.
      getModel().setValue("modifymanshow", dynamicObject.getString("person.name"));
      // 处理撤销 可能的问题
      if (!ApprovalHelper.isCanWithDraw(dynamicObject)) {
        // Withdraw is hidden when ApprovalHelper rules out withdrawal for the current bill; the
        // permission check below can hide it too.
        getView().setVisible(Boolean.FALSE, new String[] {"withdraw"});
      }
      // 当前用户越权不可显式撤销按钮。
      if (!CommonUtil.hasPerm(getView().getEntityId(), "80513207000000ac", "hssc", getView())
          && PermCommonUtil.isEnableNoPermBtnHide()) {
        getView().setVisible(Boolean.FALSE, new String[] {"withdraw"});
      }

      // hspm_infoapproval 通过我的档案信息打开
      getView().setVisible(Boolean.FALSE, new String[] {"baseinfo", "headflex"});
      // 改变数据状态，防止更新。
      getModel().setDataChanged(false);

      // hspm_infoapproval 通过待办打开，隐藏记录
      String appId = getView().getFormShowParameter().getAppId();
      LOGGER.info(MessageFormat.format("open_app:{0}", appId));
      // Opened from the workflow apps, the approval record area is hidden.
      if ("wftask".equals(appId) || "wf".equals(appId)) {
        getView().setVisible(Boolean.FALSE, new String[] {"approvalrecordarea"});
      }
    } else {
      // Outside the list case, fills the header labels, opens the head form, then hides the
      // withdraw button and the list-only sections.
      handleBaseInfoCard();
      loadHead();
      getView().setVisible(Boolean.FALSE, new String[] {"fs_baseinfo", "approvalrecordarea",
          "withdraw"});
    }
    // 待办和我的档案不显示。
    boolean isMy =
        getParentView(getView()) instanceof ListView
            && "hspm_infoapproval".equals(((ListView) getParentView(getView())).getBillFormId());
    // Same test as isMyInfoapproval, so the record area stays visible only for the list case and
    // only when the app id was not wf or wftask.
    if (!isMy) {
      getView().setVisible(Boolean.FALSE, new String[] {"approvalrecordarea"});
    }

    // 展示分组
    FlexPanelAp containerFlex = getContainer();
    // Group name, then data id, then "text" or "attachment", then the item maps from createItem.
    // Linked maps keep groups and data ids in the order of the sorted rows; the innermost map only
    // ever holds those two keys.
    Map<String, Map<Long, Map<String, List<Map<String, Object>>>>> groupMap = new LinkedHashMap<>();
    for (DynamicObject dynamicObject : sortedDynList) {
      // Rows without a first group are not displayed.
      if (HRStringUtils.isEmpty(dynamicObject.getString("firstgroup"))) {
        continue;
      }
      // Called before getDataId on purpose: for education groups it can trigger
      // findEduAssociation, which fills the map getDataId and createItem read.
      String groupName = getFullGroupName(dynamicObject);
      Long dataId = getDataId(dynamicObject, groupName);
      LOGGER.info(MessageFormat.format("entity_row: groupName:{0}", groupName));
      Map<Long, Map<String, List<Map<String, Object>>>> gMap =
          groupMap.computeIfAbsent(groupName, val -> new LinkedHashMap<>());
      Map<String, List<Map<String, Object>>> dataMap =
          gMap.computeIfAbsent(dataId, val -> new HashMap<>(8));
      // InfoGroupApprovalUtil decides the kind; each kind later gets its own panel and child form.
      if (InfoGroupApprovalUtil.isText(dynamicObject)) {
        List<Map<String, Object>> dataList = dataMap.computeIfAbsent("text", val -> new ArrayList<>());
        dataList.add(createItem(dynamicObject, true));
      } else {
        List<Map<String, Object>> dataList =
            dataMap.computeIfAbsent("attachment", val -> new ArrayList<>());
        dataList.add(createItem(dynamicObject, false));
      }
    }

    // groupNameFlexMap lets single-row groups with the same first group share one panel;
    // targetKeyMap collects panel key to rows for showTargetGroup.
    Map<String, ContainerAp> groupNameFlexMap = new HashMap<>(groupMap.size());
    Map<String, List<Map<String, Object>>> targetKeyMap = new HashMap<>(groupMap.size());
    for (Map.Entry<String, Map<Long, Map<String, List<Map<String, Object>>>>> group :
        groupMap.entrySet()) {
      drawInfoGroup(group, containerFlex, groupNameFlexMap, targetKeyMap);
    }
    // 绘制显示字段
    if (!CollectionUtils.isEmpty(containerFlex.getItems())) {
      Container container = (Container) getView().getControl("infogroupshow");
      container
          .getItems()
          .addAll(((Container) containerFlex.buildRuntimeControl()).getItems());
      // 新增控件后重新创建索引
      getView().createControlIndex(container.getItems());
      // 模型同步一下
      getView().updateControlMetadata("infogroupshow", containerFlex.createControl());
      // Passes the list-case flag so child forms can change their behavior.
      showTargetGroup(targetKeyMap, isMyInfoapproval());
    }
  }

  /**
   * 明细数据，根据实体名称分别排序处理。排序需要找到指定组中指定顺序中的明细，然后再进行排序，这样数据才能有根据明细组分组顺序的排序。
   *
   * @param dynamicObjects 包含多节点明细的集合
   * @return 排序后的明细集合
   */
  private List<DynamicObject> sortMulLineTableByCreateTimeOrExt(
      DynamicObjectCollection dynamicObjects) {
    // 最终依照排序的明细集合
    List<DynamicObject> sortedDynList = Lists.newArrayListWithExpectedSize(dynamicObjects.size());

    // 获取集团扩展排序参数vs实体名称vs排序map
    Map<String, String> entityNameVsOrderStrMap = ApprovalMulLineTableOrderHelper
        .treatExtOrderParam();

    // 按照明细实体名称分组; 分组排序,节点->明细
    Map<String, List<DynamicObject>> entityNameVsDynListMap =
        dynamicObjects.stream().collect(Collectors.groupingBy(dyn -> dyn.getString("entityname")));
    // groupingBy gives a HashMap, so the order between entities is not fixed; only the order
    // inside one entity follows the query below.
    Set<Map.Entry<String, List<DynamicObject>>> entries = entityNameVsDynListMap.entrySet();
    for (Map.Entry<String, List<DynamicObject>> entry : entries) {
      String entityName = entry.getKey();
      List<DynamicObject> dynList = entry.getValue();
      // key:dataId,value:同一个dataId下的所有明细
      Map<Long, List<DynamicObject>> dataIdVsDynListMap = dynList.stream()
          .collect(Collectors.groupingBy(dyn -> dyn.getLong("dataid")));
      // 获取dataId主键id列表
      List<Long> dataIdList =
          dynList.stream().map(dyn -> dyn.getLong("dataid")).collect(Collectors.toList());
      // Only ids are read, sorted by the group-level extension order for this entity when present,
      // otherwise by the default order from OrderEnum.
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
      QFilter idFilter = new QFilter("id", "in", dataIdList);
      // 获取排序参数
      String defaultOrderStr = entityNameVsOrderStrMap
          .getOrDefault(entityName, OrderEnum.getEntityNameByCode(entityName));
      // Rows are added only for ids the query returns, so entries whose data record is not found
      // are left out of the list and never shown.
      DynamicObject[] sortedDynArr = serviceHelper.query("id", new QFilter[]{idFilter},
          defaultOrderStr);
      for (DynamicObject sortedDyn : sortedDynArr) {
        long dataId = sortedDyn.getLong("id");
        // Adds every entry row of that data id at once, keeping one record's fields together in
        // the final order.
        sortedDynList.addAll(dataIdVsDynListMap.get(dataId));
      }
    }
    return sortedDynList;
  }

  /**
   * The form counts as opened from "my file info" when its parent view is a list of the
   * hspm_infoapproval bill.
   */
  private boolean isMyInfoapproval() {
    IFormView parentView = getParentView(getView());
    return parentView instanceof ListView
        && "hspm_infoapproval".equals(((ListView) parentView).getBillFormId());
  }

  @Override
  public void preOpenForm(PreOpenFormEventArgs eventArgs) {
    super.preOpenForm(eventArgs);
    // The primary key can arrive as a String or a Long; a String is parsed so both reach the same
    // lookup.
    BillShowParameter baseShowParameter = (BillShowParameter) eventArgs.getSource();
    Long pkId;
    if (baseShowParameter.getPkId() instanceof String) {
      pkId = Long.valueOf(baseShowParameter.getPkId().toString());
    } else {
      pkId = (Long) baseShowParameter.getPkId();
    }
    String billName = "";
    // With a null or non-positive key, or no person name, the caption gets an empty name in its %s
    // slot.
    if (pkId != null && pkId > 0) {
      DynamicObject dynamicObject = INFOAPPROVAL_HELPER.queryOne("person.name", pkId);
      if (dynamicObject != null && HRStringUtils.isNotEmpty(dynamicObject.getString("person.name")
      )) {
        billName = dynamicObject.getString("person.name");
      }
    }
    baseShowParameter.setCaption(
        String.format(ResManager.loadKDString("%s的人员档案信息变更申请", "InfoApprovalPlugin_10",
            "hr-hspm-formplugin", new Object[] {}), billName));
  }

  /**
   * For example, two single-row entity rows in group "A!@#B" with data ids 101 and 102 both return
   * 101, the first one cached for that group. A certificate row whose id is in eduAssociationMap
   * returns its education record id instead.
   */
  private Long getDataId(DynamicObject dynamicObject, String groupName) {
    Long dataId = dynamicObject.getLong("dataid");
    String entityName = dynamicObject.getString("entityname");
    //对于教育经历下的认证 主键调整为关联的教育经历
    Long id;
    // The certificate case wins over the single-row case; certificates with no recorded link keep
    // their own data id.
    if (("hrpi_pereduexpcert".equals(entityName))
        && (id = eduAssociationMap.get(dataId)) != null) {
      return id;
    }
    // Single-row entities share one id per group name, so all their fields land in one bucket and
    // one panel.
    if (InfoGroupHelper.isSingleRowTpl(entityName)) {
      //对于单行分组的实体 同一分组共用首个dataid作为主键
      Long id1 = singleRowCommonId.get(groupName);
      if (id1 == null) {
        id1 = dataId;
        singleRowCommonId.put(groupName, id1);
      }
      return id1;
    }
    return dataId;
  }

  /**
   * Builds the grouping key: a row with first group "A", second group "B" and a number other than
   * "0000" gives "A!@#B". A "0000" number gives "A" with no separator, so drawInfoGroup sees a
   * one-element split.
   */
  private String getFullGroupName(DynamicObject dynamicObject) {
    if ("0000".equals(dynamicObject.getString("firstgroupnum"))) {
      return dynamicObject.getString("firstgroup");
    }
    StringBuilder sb = new StringBuilder();
    sb.append(dynamicObject.getString("firstgroup"));
    sb.append("!@#");
    String entityName = dynamicObject.getString("entityname");
    String secondName = dynamicObject.getString("secondgroup");
    // 教育经历的二级分组特殊处理。
    if ((("hrpi_pereduexp".equals(entityName)) || ("hrpi_pereduexpcert".equals(entityName)))
        && HRStringUtils.isNotEmpty(secondName)) {
      // Education and certificate rows get the education record's second-group name, so both land
      // under the same group key and certificates can sit beside their education record.
      secondName = getEduexpGroupName();
    }
    sb.append(secondName);
    return sb.toString();
  }

  /**
   * Result is kept in the page cache under eduexpName, so the entry scan and findEduAssociation
   * only run when that cache entry is empty.
   */
  private String getEduexpGroupName() {
    String name = getPageCache().get("eduexpName");
    if (HRStringUtils.isNotEmpty(name)) {
      return name;
    }
    DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
    Optional<DynamicObject> optional = dynamicObjects.stream()
        .filter(val -> "hrpi_pereduexp".equals(val.getString("entityname")))
        .findAny();
    if (optional.isPresent()) {
      // An education row exists, so certificate links are looked up now, before getDataId needs
      // them.
      name = optional.get().getString("secondgroup");
      // 标记教育经历与认证的对应关系
      findEduAssociation(dynamicObjects);
    } else {
      // No education row: the fallback localized label names the group.
      name = ResManager.loadKDString("教育经历", "InfoApprovalPlugin_3", "hr-hspm-formplugin",
          new Object[]{});
    }
    getPageCache().put("eduexpName", name);
    return name;
  }

  private void findEduAssociation(DynamicObjectCollection dynamicObjects) {
    getModel().getEntryEntity("entryentity");
    Set<Long> set = dynamicObjects.stream()
        .filter(val -> "hrpi_pereduexpcert".equals(val.getString("entityname")))
        .map(val -> val.getLong("dataid"))
        .collect(Collectors.toSet());
    if (!CollectionUtils.isEmpty(set)) {
      QFilter filter = new QFilter("id", "in", set);
      // Reads only the certificate type name and the linked education record; pereduexp.id gives
      // the link target.
      DynamicObject[] datas = PEREDUEXPCERT_HELPER.query("certtype.name,pereduexp", new QFilter[]{filter});
      if (datas != null && datas.length > 0) {
        for (DynamicObject data : datas) {
          eduAssociationMap.put(data.getLong("id"), data.getLong("pereduexp.id"));
          // 多语 LocaleString
          ILocaleString localeString = data.getLocaleString("certtype.name");
          if (localeString != null) {
            // The type name is stored in the current locale, so attachment labels follow the
            // user's language.
            eduAssociationTypeMap.put(data.getLong("id"), localeString.getLocaleValue());
          }
        }
      }
    }
  }

  /**
   * Root panel for all group panels, built under the same key as the designed container it is
   * merged into.
   */
  private FlexPanelAp getContainer() {
    return new HRFlexPanelAp.Builder("infogroupshow")
        .setName("infogroupshow")
        .setWrap(true)
        .setGrow(1)
        .setShrink(1)
        .setWidth("100%")
        .build();
  }

  /**
   * Opens one child form per panel key. Keys starting with "attachment" get the attachment form,
   * all others the field form. Rows, the list-case flag and the bill status are passed as custom
   * parameters. The child opens in view status when the bill status is G or C, or in the list
   * case.
   */
  private void showTargetGroup(
      Map<String, List<Map<String, Object>>> targetKeyMap, boolean isMyInfoapproval) {
    String billStatus = (String) getModel().getValue("billstatus");
    boolean viewStatus =
        "G".equals(billStatus) || "C".equals(billStatus) || isMyInfoapproval();
    for (Map.Entry<String, List<Map<String, Object>>> entry : targetKeyMap.entrySet()) {
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.getOpenStyle().setShowType(ShowType.InContainer);
      showParameter.getOpenStyle().setTargetKey(entry.getKey());
      showParameter.setCustomParam("data", entry.getValue());
      showParameter.setCustomParam("isMyInfoapproval", isMyInfoapproval);
      showParameter.setCustomParam("billstatus", getModel().getValue("billstatus"));
      // Relies on drawInfoGroup prefixing keys with "attachment" or "text", so text keys never
      // match here.
      if (entry.getKey().startsWith("attachment")) {
        showParameter.setFormId("hspm_attachmentapproval");
      } else {
        showParameter.setFormId("hspm_groupfieldapproval");
      }
      if (viewStatus) {
        showParameter.setStatus(OperationStatus.VIEW);
      }
      getView().showForm(showParameter);
    }
  }

  /**
   * 画分组数据。
   */
  private FlexPanelAp drawInfoGroup(
      Map.Entry<String, Map<Long, Map<String, List<Map<String, Object>>>>> group,
      FlexPanelAp containerFlex,
      Map<String, ContainerAp> groupNameFlexMap,
      Map<String, List<Map<String, Object>>> targetKeyMap) {
    // Element 0 is the first group; element 1, when present, is the second group name.
    String[] groups = group.getKey().split("!@#");
    String firstGroupName = groups[0];
    Map<Long, Map<String, List<Map<String, Object>>>> groupData = group.getValue();
    // Seeded from the clock and incremented after each use, so each label and panel key built in
    // one call gets a different suffix.
    long simulateRandomNum = System.currentTimeMillis();
    int index = 1;
    // With several data ids in one group, every panel and label name gets a running index suffix.
    boolean more = groupData.size() > 1;
    for (Map.Entry<Long, Map<String, List<Map<String, Object>>>> entry : groupData.entrySet()) {
      // A data id that is a shared single-row id marks the bucket as single-row.
      boolean isSingleRow = singleRowCommonId.containsValue(entry.getKey());
      FlexPanelAp firstGroupFlex;
      // 单行分组，用一级分组名称
      if (isSingleRow) {
        // Single-row buckets reuse one panel per first group name, so several second groups under
        // the same first group stack inside one collapsible panel.
        firstGroupFlex = (FlexPanelAp) groupNameFlexMap.get(firstGroupName);
        if (firstGroupFlex == null) {
          firstGroupFlex = createContainer(firstGroupName, firstGroupName);
          AdvConAp advConAp = createAdContainer(firstGroupName, firstGroupName);
          AdvConChildPanelAp childPanelAp = createAdChildContainer(firstGroupName);
          advConAp.getItems().add(childPanelAp);
          childPanelAp.getItems().add(firstGroupFlex);
          groupNameFlexMap.put(firstGroupName, firstGroupFlex);
          containerFlex.getItems().add(advConAp);
        }
      } else {
        // Multi-row buckets get their own panel named by the second group, or by the first when
        // there is none. With three education records under second group "B" the keys are B1, B2
        // and B3; with one record it is plain B.
        String gName = groups.length > 1 && HRStringUtils.isNotEmpty(groups[1]) ? groups[1] :
            groups[0];
        String key = more ? gName + index : gName;
        firstGroupFlex = createContainer(key, key);
        AdvConAp advConAp = createAdContainer(key, key);
        AdvConChildPanelAp childPanelAp = createAdChildContainer(key);
        advConAp.getItems().add(childPanelAp);
        childPanelAp.getItems().add(firstGroupFlex);
        containerFlex.getItems().add(advConAp);
      }

      Map<String, List<Map<String, Object>>> gData = entry.getValue();
      List<Map<String, Object>> textData = gData.get("text");
      if (!CollectionUtils.isEmpty(textData)) {
        // Inside a shared single-row panel, a label names the second group so its fields can be
        // told apart.
        if (isSingleRow && groups.length > 1
            && HRStringUtils.isNotEmpty(groups[1])) {
          String labelName = more ? groups[1] + index : groups[1];
          LabelAp secondGroupLabel = createLabel(group.getKey() + (simulateRandomNum++), labelName);
          firstGroupFlex.getItems().add(secondGroupLabel);
        }
        // The "text" prefix is what showTargetGroup uses to choose the field form; the panel stays
        // empty until that form opens.
        String key = "text" + group.getKey() + (simulateRandomNum++);
        FlexPanelAp showDataFlex = createContainer(key, key);
        firstGroupFlex.getItems().add(showDataFlex);
        // 动态控件太多了。改为选择的时候才构建。
        targetKeyMap.put(key, textData);
      }
      List<Map<String, Object>> attachmentData = gData.get("attachment");
      if (!CollectionUtils.isEmpty(attachmentData)) {
        // 附件不是默认一级分组。
        if (!"0000".equals(attachmentData.get(0).get("firstgroupnum"))) {
          // A label is skipped when the first group number is "0000"; the check uses only the
          // first attachment row.
          String labelName = getAttachmentLabelName(attachmentData);
          if (more) {
            labelName = labelName + index;
          }
          LabelAp secondGroupLabel = createLabel(group.getKey() + (simulateRandomNum++), labelName);
          firstGroupFlex.getItems().add(secondGroupLabel);
        }
        String key = "attachment" + group.getKey() + (simulateRandomNum++);
        FlexPanelAp showDataFlex = createContainer(key, key);
        firstGroupFlex.getItems().add(showDataFlex);
        targetKeyMap.put(key, attachmentData);
      }
      // The index only advances in the multi-record case, keeping suffixes 1, 2, 3 aligned with
      // the bucket order.
      if (more) {
        index++;
      }
    }
    return containerFlex;
  }

  /**
   * Picks the attachment label by entity: education certificates, identity photos, or a generic
   * attachment label. Only the first row's entity is looked at.
   */
  private String getAttachmentLabelName(List<Map<String, Object>> attachmentData) {
    String entityName = (String) attachmentData.get(0).get("entityname");
    String labelName;
    if ("hrpi_pereduexpcert".equals(entityName)) {
      labelName =
          ResManager.loadKDString("教育证件", "InfoApprovalPlugin_4", "hr-hspm-formplugin",
              new Object[]{});
    } else if ("hrpi_percre".equals(entityName)) {
      labelName = ResManager.loadKDString("证件照", "InfoApprovalPlugin_5",
          "hr-hspm-formplugin", new Object[]{});
    } else {
      labelName = ResManager.loadKDString("附件信息", "InfoApprovalPlugin_6",
          "hr-hspm-formplugin", new Object[]{});
    }
    return labelName;
  }

  /**
   * 处理明细字段值的显示值为多语。
   */
  private Map<String, Object> createItem(DynamicObject dynamicObject, boolean isText) {
    // Flattens one entry row into the map the child approval forms read from their data parameter.
    Map<String, Object> item = new HashMap<>(16);
    // fk,id 都是一样的 防止有 fk
    item.put("entryid", dynamicObject.get("id"));
    item.put("isnew", dynamicObject.getBoolean("isnew"));
    item.put("isdel", dynamicObject.getBoolean("isdel"));
    String entityName = dynamicObject.getString("entityname");
    String fieldName = dynamicObject.getString("fieldname");
    String fieldType = dynamicObject.getString("fieldtype");
    String extraInfo = dynamicObject.getString("extrainfo");
    item.put("fieldtype", fieldType);
    item.put("entityname", entityName);
    item.put("fieldname", fieldName);
    // Old and new values are stored as strings; ValueConvertHelper turns them into display text
    // using entity, field, field type and extra info.
    item.put("newvalue", ValueConvertHelper.showString(entityName, fieldName,
        fieldType, extraInfo, dynamicObject.getString("newvalue")));
    item.put("oldvalue", ValueConvertHelper.showString(entityName, fieldName,
        fieldType, extraInfo, dynamicObject.getString("oldvalue")));
    item.put("change", dynamicObject.get("change"));
    item.put("status", dynamicObject.get("status"));
    item.put("reason", dynamicObject.get("reason"));
    item.put("firstgroupnum", dynamicObject.get("firstgroupnum"));
    Long dataId = dynamicObject.getLong("dataid");
    item.put("dataid", dataId);
    item.put("id", dynamicObject.getPkValue());
    if (isText) {
      item.put("displayname", dynamicObject.get("displayname"));
    } else {
      String typeName;
      // Certificate attachments are named by their certificate type when findEduAssociation
      // recorded one; otherwise the row's own display name is used.
      if ("hrpi_pereduexpcert".equals(entityName) && HRStringUtils
          .isNotEmpty(typeName = eduAssociationTypeMap.get(dataId))) {
        item.put("displayname", typeName);
      } else {
        item.put("displayname", dynamicObject.get("displayname"));
      }
    }
    return item;
  }

  /**
   * Grey label used for second-group and attachment headings inside a group panel.
   */
  private LabelAp createLabel(String key, String name) {
    LabelAp labelAp = new HRLabelAp.Builder(key)
        .setShrink(1)
        .setGrow(0)
        .setName(name)
        .setForeColor("#212121")
        .setBackColor("#F2F2F2")
        .setFontSize(14)
        .setPaddingTop("5px")
        .setPaddingBottom("5px")
        .setMarginTop("2px")
        .setMarginBottom("12px")
        .build();
    return labelAp;
  }

  /**
   * Column panel used both for group bodies and as the empty host panel that child forms open
   * into.
   */
  public static FlexPanelAp createContainer(String key, String name) {
    return new HRFlexPanelAp.Builder(key)
        .setName(name)
        .setGrow(1)
        .setShrink(0)
        .setDirection("column")
        .setJustifyContent("flex-start")
        .setMarginTop("3px")
        .setWidth("100%")
        .build();
  }

  /**
   * Collapsible group panel keyed by key plus "_ad". Outside the list case a summary panel with an
   * explanatory note is added; in the list case it is left out.
   */
  public AdvConAp createAdContainer(String key, String name) {
    AdvConAp advConAp = new HRAdvConAp.Builder(key + "_ad")
        .setName(name)
        .setGrow(1)
        .setShrink(1)
        .setWidth("100%")
        .setBorderTop("10px_solid_#ebeef2")
        .setCollapsible(true)
        .setFontSize(16)
        .setForeColor("#212121")
        .build();
    advConAp.setFontWeight("400");
    // 我的档案信息变更不显示说明
    if (isMyInfoapproval()) {
      return advConAp;
    }
    AdvConSummaryPanelAp advConSummaryPanelAp = new AdvConSummaryPanelAp();
    advConSummaryPanelAp.setId(key + "_summary");
    advConSummaryPanelAp.setKey(key + "_summary");
    LabelAp labelAp = new HRLabelAp.Builder(key + "_summarylabel")
        .setName(ResManager.loadKDString("说明：列表中标黄色的字为用户重新修改后提交的信息。",
            "InfoApprovalPlugin_0", "hr-hspm-formplugin",
            new Object[]{}))
        .setMarginLeft("8px")
        .setWidth(new LocaleString("100%"))
        .setForeColor("#666666")
        .setFontSize(12)
        .build();
    advConSummaryPanelAp.getItems().add(labelAp);
    advConAp.getItems().add(advConSummaryPanelAp);
    return advConAp;
  }

  /**
   * Child area of the collapsible panel, keyed by key plus "_child"; the group body panel is put
   * inside it.
   */
  public static AdvConChildPanelAp createAdChildContainer(String key) {
    AdvConChildPanelAp childPanelAp = new AdvConChildPanelAp();
    childPanelAp.setId(key + "_child");
    childPanelAp.setKey(key + "_child");
    childPanelAp.setGrow(0);
    childPanelAp.setShrink(1);
    childPanelAp.setWidth(new LocaleString("100%"));
    childPanelAp.setWrap(false);
    return childPanelAp;
  }

  /**
   * Loads the person's primary file; without one an error notice is shown and no head is drawn.
   * The rule engine returns a page config id, and its head entity settings are serialized into the
   * hspm_approvalhead form opened into headflex.
   */
  private void loadHead() {
    DynamicObject person = (DynamicObject) getModel().getValue("person");
    if (!HRObjectUtils.isEmpty(person)) {
      DynamicObject erFileDy =
          ErmanFileRepository.getPrimaryErmanFile(person.getLong("id"));
      if (HRObjectUtils.isEmpty(erFileDy)) {
        getView()
            .showErrorNotification(ResManager.loadKDString("查询不到用户的主档案。",
                "InfoApprovalPlugin_1", "hr-hspm-formplugin", new Object[0]));
        return;
      }
      // The form id passed to the rule engine is hspm_file with the PC client code appended.
      String strId = "hspm_file" + ClientTypeEnum.PC.getCode();
      Tuple<Boolean, Long> tuple =
          AttacheHandlerService.getInstance().handleRuleEngine(
              getView(),
              erFileDy.getLong("id"),
              erFileDy,
              strId,
              ClientTypeEnum.PC.getCode(),
              null,
              false);

      // item2 of the rule-engine result is the page config id used to read the info-group config.
      long cnfId = tuple.item2;
      Map<String, Object> infoGroupConfig =
          PageRegConfigService.getInstance()
              .getInfoGroupConfig(cnfId, ClientTypeEnum.PC.getCode(), null);
      if (infoGroupConfig == null) {
        LOGGER.error("data excepiton(infoGroupConfig is empty)");
      } else {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("headflex");
        showParameter.setFormId("hspm_approvalhead");
        showParameter.setCustomParam("person", person.getLong("id"));
        showParameter.setCustomParam("depemp", erFileDy.getLong("depemp.id"));
        DynamicObject depDy = erFileDy.getDynamicObject("depemp.adminorg");
        // When the file has no admin organization, 0 is passed.
        showParameter.setCustomParam("adminorgid", depDy != null ? depDy.getLong("id") : 0L);
        showParameter.setCustomParam("employee", getModel().getValue("employee"));
        showParameter.setCustomParam("cmpemp", getModel().getValue("cmpemp"));
        showParameter.setCustomParam(
            "params", SerializationUtils.toJsonString(infoGroupConfig.get("headentity")));
        getView().showForm(showParameter);
      }
    }
  }

  /**
   * Fills the header labels; each is skipped when its control is absent or its value has the wrong
   * type.
   */
  private void handleBaseInfoCard() {
    Label label = (Label) getControl("billnolabel");
    if (label != null) {
      label.setText((String) getModel().getValue("billno"));
    }
    Label modifyman = (Label) getControl("modifyman");
    if (modifyman != null) {
      DynamicObject dynamicObject = (DynamicObject) getModel().getValue("modifier");
      if (dynamicObject != null && (dynamicObject.get("name") instanceof OrmLocaleValue)) {
        modifyman.setText(((OrmLocaleValue) dynamicObject.get("name")).getLocaleValue());
      }
    }
    Label sumbittime = (Label) getControl("sumbittime");
    if (sumbittime != null && getModel().getValue("modifytime") instanceof Date) {
      Date date = (Date) getModel().getValue("modifytime");
      sumbittime.setText(HRDateTimeUtils.format(date, "yyyy-MM-dd HH:mm:ss"));
    }
    // 处理单据状态。
    String billStatus = (String) getModel().getValue("billstatus");
    // The status code is matched against the combo items of the current form's billstatus field to
    // show its localized caption, then styled.
    if (HRStringUtils.isNotEmpty(billStatus)) {
      String formId = getView().getFormShowParameter().getFormId();
      List<ComboItem> items = ComboItemUtil.getComboItem(formId, "billstatus");
      if (!CollectionUtils.isEmpty(items)) {
        for (ComboItem comboItem : items) {
          if (billStatus.equals(comboItem.getValue())) {
            Label status = (Label) getControl("billstatusshow");
            status.setText(comboItem.getCaption().getLocaleValue());
            auditStatusShowStyle("billstatusshow", billStatus);
          }
        }
      }
    }
  }

  /**
   * Colors the status label for codes G, C and F; any other code keeps the default style. G also
   * sets the form show parameter to view status.
   */
  private void auditStatusShowStyle(String labKey, String billStatus) {
    if ("G".equals(billStatus)) {
      LabelAp labelAp = new LabelAp();
      labelAp.setKey(labKey);
      Border border = new Border();
      border.setBottom("#FFCB78 solid 1px");
      border.setTop("#FFCB78 solid 1px");
      border.setLeft("#FFCB78 solid 1px");
      border.setRight("#FFCB78 solid 1px");
      Style style = new Style();
      style.setBorder(border);
      labelAp.setStyle(style);
      labelAp.setForeColor("#FF991C");
      labelAp.setBackColor("#FFFBF2");
      getView().updateControlMetadata(labKey, labelAp.createControl());
      getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
    } else if ("C".equals(billStatus)) {
      LabelAp labelAp = new LabelAp();
      labelAp.setKey(labKey);
      Border border = new Border();
      border.setBottom("#6DD18E solid 1px");
      border.setTop("#6DD18E solid 1px");
      border.setLeft("#6DD18E solid 1px");
      border.setRight("#6DD18E solid 1px");
      Style style = new Style();
      style.setBorder(border);
      labelAp.setStyle(style);
      labelAp.setForeColor("#1BA854");
      labelAp.setBackColor("#F2FFF5");
      getView().updateControlMetadata(labKey, labelAp.createControl());
    } else if ("F".equals(billStatus)) {
      LabelAp labelAp = new LabelAp();
      labelAp.setKey(labKey);
      Border border = new Border();
      border.setBottom("#CCCCCC solid 1px");
      border.setTop("#CCCCCC solid 1px");
      border.setLeft("#CCCCCC solid 1px");
      border.setRight("#CCCCCC solid 1px");
      Style style = new Style();
      style.setBorder(border);
      labelAp.setStyle(style);
      labelAp.setForeColor("#666666");
      labelAp.setBackColor("#F5F5F5");
      getView().updateControlMetadata(labKey, labelAp.createControl());
    }
  }

  @Override
  public void registerListener(EventObject eventObject) {
    super.registerListener(eventObject);
    // Listens on the main toolbar so the withdraw button reaches itemClick.
    this.addItemClickListeners("tbmain");
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    // Runs the withdraw checks before asking, so the confirm box is only shown when withdrawal can
    // go ahead.
    if ("withdraw".equals(evt.getItemKey())) {
      if (checkBeforeWithDraw(getModel().getDataEntity())) {
        ConfirmCallBackListener confirm = new ConfirmCallBackListener(WITHDRAW_CALLBACK, this);
        getView().showConfirm(ResManager.loadKDString("撤销后将终止档案信息变更流程并删除审批单据，是否撤销？",
            "InfoApprovalPlugin_7", "hr-hspm-formplugin",
            new Object[]{}),
            MessageBoxOptions.OKCancel,
            confirm);
      }
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
    // Only OK or Yes continues; cancel and closing the box do nothing.
    if (!(MessageBoxResult.Yes.equals(messageBoxResult)
        || MessageBoxResult.OK.equals(messageBoxResult))) {
      return;
    }
    String key = messageBoxClosedEvent.getCallBackId();
    if (WITHDRAW_CALLBACK.equals(key)) {
      // Checked again because the bill can change while the confirm box is open.
      if (!checkBeforeWithDraw(getModel().getDataEntity())) {
        return;
      }

      // item1 reports success and item2 carries the message shown to the user.
      Tuple<Boolean, String> result = ApprovalHelper.widthDraw(getModel().getDataEntity(true));
      if (result.item1) {
        // On success the message goes to the parent, the list is refreshed whether it is the
        // parent or the grandparent, the action is sent to the parent, and this form closes.
        IFormView parentView = getParentView(getView());
        if (parentView != null) {
          parentView.showSuccessNotification(result.item2);
          if (parentView instanceof ListView) {
            ((ListView) parentView).refresh();
          } else if (getParentView(parentView) instanceof ListView) {
            ((ListView) getParentView(parentView)).refresh();
          }
          getView().sendFormAction(parentView);
        }
        getView().close();
      } else {
        getView().showErrorNotification(result.item2);
      }
    }
  }

  /**
   * 撤销前单据的基本条件判断。
   */
  private boolean checkBeforeWithDraw(DynamicObject bill) {
    // Permission is checked first, so users without it get the no-permission message before any
    // query runs.
    if (!CommonUtil.hasPerm(getView().getEntityId(), "80513207000000ac", "hssc", getView())) {
      getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
      return false;
    }

    // 重新捞取数据入库状态，防止重复撤销。
    bill = INFOAPPROVAL_HELPER.queryOne("billstatus,rejectrecord",
        bill.getPkValue());
    // The bill is re-read from storage; a missing bill means it was already deleted, for example
    // by an earlier withdrawal.
    if (bill == null) {
      getView()
          .showErrorNotification(ResManager.loadKDString("撤销失败：单据已经被删除。",
              "InfoApprovalPlugin_8", "hr-hspm-formplugin",
              new Object[]{}));
      return false;
    }
    // Same rule as the button-visibility check in beforeBindData, applied here to the freshly read
    // status and reject record.
    if (!ApprovalHelper.isCanWithDraw(bill)) {
      getView().showErrorNotification(ResManager.loadKDString("撤销失败：当前单据信息已经过期。",
          "InfoApprovalPlugin_9", "hr-hspm-formplugin",
          new Object[]{}));
      return false;
    }
    return true;
  }

  /**
   * Looks up the parent view by the parent page id from the show parameter; returns whatever the
   * lookup gives, possibly null.
   */
  private IFormView getParentView(IFormView view) {
    return view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
  }
}
