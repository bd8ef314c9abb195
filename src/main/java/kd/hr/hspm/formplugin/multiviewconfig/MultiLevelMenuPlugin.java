/*
 * Configures the multi-level menu form. It hides the menu panel when multi-level menus are
 * switched off. It limits the second-level menu picker to info groups configured in the main and
 * common areas that no other menu row has already taken. It rejects a first-level menu name that
 * matches another row's name under the same locale key. The picker's allowed set is rebuilt from
 * the current model entries each time the picker opens, so it reflects unsaved edits. The
 * duplicate check runs on each property change and rolls the field back to its old value.
 */
package kd.hr.hspm.formplugin.multiviewconfig;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.common.enums.ConfigAreaEnum;

/**
 * 动态表单插件:多级菜单配置
 */
public class MultiLevelMenuPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(MultiViewConfigPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 未启用多级菜单时隐藏多级菜单面板
        if (!InfoGroupHelper.enableMultiLevelMenu()) {
            this.getView().setVisible(Boolean.FALSE, "multilevelmenuflex");
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only the twolevelmenu field gets this listener; beforeF7Select still checks the key
        // before acting.
        BasedataEdit headFieldEdit = this.getView().getControl("twolevelmenu");
        headFieldEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Builds the allowed group set in nameMap (id to display name), drops ids already picked in
     * other rows, and turns the remaining keys into an id-in filter on the picker list.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        String key = basedataEdit.getKey();

        if("twolevelmenu".equals(key)){
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setFormId("bos_listf7");
            // 从主区域配置信息组和常用区域配置信息组中去除已选数据
            Map<Long, String> nameMap= new HashMap<>(16);
            // The main area is read first, then the common area; an id present in both keeps the
            // common-area name because put overwrites.
            collectGroupId(nameMap,true);
            collectGroupId(nameMap,false);
            // With no candidate groups at all, the picker is cancelled and a tip is shown instead
            // of opening an empty list.
            if(CollectionUtils.isEmpty(nameMap)){
                this.getView().showTipNotification(ResManager.loadKDString("没有符合配置二级菜单的信息组。","MultiLevelMenuPlugin_0","hr-hspm-formplugin"));
                evt.setCancel(true);
                return;
            }
            // 获取实体中所有配置的数据
            DynamicObjectCollection dys = this.getModel().getEntryEntity("multilevelmenuentity");
            if(!CollectionUtils.isEmpty(dys)){
                // 当前操作行
                int opRow = evt.getRow();
                for(int index = 0 ; index < dys.size(); index++){
                    if(index == opRow){
                        continue;
                    }
                    DynamicObject dy = dys.get(index);
                    // 二级菜单
                    DynamicObjectCollection dynamicObjects = dy.getDynamicObjectCollection("twolevelmenu");
                    if(!CollectionUtils.isEmpty(dynamicObjects)){
                        for(DynamicObject dynamicObject : dynamicObjects){
                            // Multi-select entries whose basedata reference is empty carry no id
                            // to remove.
                            if(dynamicObject.getDynamicObject("fbasedataid") == null){
                                continue;
                            }
                            nameMap.remove(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
                        }
                    }
                }
            }
            // An empty key set is replaced by the placeholder key -1, so the in filter below is
            // never built over an empty set and only id -1 can match.
            if(nameMap.size() == 0){
                nameMap.put(-1L, "1");
            }
            // The id-to-name map is also handed to the list form as the custom parameter
            // groupname.
            listShowParameter.setCustomParam("groupname", nameMap);
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",nameMap.keySet()));
        }
    }

    // mainArea 是否主区域配置信息标识，如果是主区域，要校验主区域配置区域标识
    private void collectGroupId(Map<Long, String> nameMap,boolean mainArea) {
        // The entry entity key for each area comes from InfoGroupHelper; if that entry has no
        // rows, nothing is added.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(InfoGroupHelper.getCurrentEntityKey(mainArea));
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        // Field keys are the area code followed by groupid and groupname, so the same loop reads
        // either area's columns.
        String prex = InfoGroupHelper.getConfigArea(mainArea).getCode();
        String groupIdKey = prex +  "groupid";
        String groupNameKey = prex +  "groupname";
        // 剔除无信息的，多余的对象
        for (DynamicObject dy : dynamicObjects) {
            // Main-area rows count only when mainconfigarea equals the COMMON enum value; every
            // common-area row is considered.
            if (mainArea && !ConfigAreaEnum.COMMON.getValue().equals(dy.getString("mainconfigarea"))) {
                continue;
            }
            String groupId = dy.getString(groupIdKey);
            if (HRStringUtils.isNotEmpty(groupId)
                    // 将没有分组和无分组的过滤掉
                    && !groupId.startsWith("sub_")
                    && !groupId.equals("root")
            ) {
                String groupName = null;
                ILocaleString localeString = dy.getLocaleString(groupNameKey);
                if (localeString != null && HRStringUtils.isNotEmpty(localeString.getLocaleValue())) {
                    groupName = localeString.getLocaleValue();
                }
                // Long.parseLong throws on any non-numeric group id. The rule is that ids other
                // than root and the sub_ prefixed ones are numeric. The name falls back to the
                // plain string when the locale value is missing or empty.
                nameMap.put(Long.parseLong(groupId), groupName == null ? dy.getString(groupNameKey) : groupName);
            }
        }
    }

    /**
     * Runs only for onelevelmenu changes. It compares each locale item of the new value with every
     * other row's value under the same locale key, and on the first match it restores the old
     * value or clears the field.
     */
    public void propertyChanged(PropertyChangedArgs e){
        // 一级菜单验证
        String key =e.getProperty().getName();

        if("onelevelmenu".equals(key)){
            LocaleDynamicObjectCollection locales = (LocaleDynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            if(CollectionUtils.isEmpty(locales)){
                return;
            }
            // 获取实体中所有配置的数据
            DynamicObjectCollection dys = this.getModel().getEntryEntity("multilevelmenuentity");
            // A single row has nothing to collide with, so the check needs at least two rows.
            if(CollectionUtils.isEmpty(dys) || dys.size() < 2){
                return;
            }
            // 获取当前修改的行
            DynamicObject currentDy = e.getChangeSet()[0].getDataEntity();
            Integer currentSeq = currentDy.getInt("seq");
            // 遍历其他行的一级菜单字段的值
            for(DynamicObject dynamicObject : dys){
                // Rows are matched by seq, so the edited row is never compared with itself.
                if(currentSeq != null && currentSeq.equals(dynamicObject.getInt("seq"))){
                    continue;
                }
                // 如果不存在一级菜单，则跳过
                OrmLocaleValue localeValue = (OrmLocaleValue) dynamicObject.get("onelevelmenu");
                if(localeValue == null){
                    continue;
                }
                // 校验其他行的一级菜单中是否存在相同的名称
                for(DynamicObject locale : locales){
                    // Property 1 of each new locale row is the locale key looked up in the other
                    // row; property 2 is the text it must not equal.
                    String str = localeValue.get(locale.get(1));
                    if(HRStringUtils.isNotEmpty(str) && str.equals(locale.get(2))){
                        this.getView().showTipNotification(ResManager.loadKDString("一级菜单名称不能重复，请修改。","MultiLevelMenuPlugin_1","hr-hspm-formplugin"));
                        LocaleDynamicObjectCollection oldLocales = (LocaleDynamicObjectCollection) e.getChangeSet()[0].getOldValue();
                        // seq is treated as a 1-based row index, so the row with seq 3 is read as
                        // index 2.
                        OrmLocaleValue value = (OrmLocaleValue)dys.get(currentSeq - 1).get("onelevelmenu");

                        // A non-empty old value is copied back into the model's current locale
                        // value; otherwise all its items are cleared.
                        if(oldLocales != null && oldLocales.size() > 0){
                            changeToOrmLocaleValue(oldLocales,value);
                        }else {
                            value.clear();
                        }
                        // Writing back through setValue refreshes the field; the method returns
                        // after the first conflict found.
                        this.getModel().setValue("onelevelmenu",value,currentSeq - 1);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Copies each locale row into the target value, using property 1 as the item key and property
     * 2 as its text. Items with other keys are left as they were.
     */
    private void changeToOrmLocaleValue(LocaleDynamicObjectCollection localeDyCollection,OrmLocaleValue localeValue){
        for(DynamicObject dy : localeDyCollection){
            localeValue.setItem(dy.get(1).toString()
                    ,dy.get(2).toString());
        }
    }
}
