/*
 * Draws and edits identity-credential cards on mobile. Besides declaring the title, tag and
 * content fields and ordering major credentials first, it replaces the base card drawing with a
 * fixed layout: a title row from the group's field configuration, a name row and a number row from
 * getRowPanelAp, then first-row decoration and the shared card frame. changeLabel turns the
 * ismajor tag into a bordered badge or hides it. handleDel refuses to delete a credential that is
 * stored as major, cached as undeletable, or pending to become major in the group's entry cache.
 * Each refusal releases the view mutex before it stops.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.cardview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.operate.MutexHelper;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.helper.CardDrawElyMobHelper;
import kd.sdk.hr.hspm.common.dto.CardDrawDTO;
import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.hr.hspm.formplugin.web.mobile.schedule.base.AbstractMobCardEdit;

/**
 * @Description 证件卡片
 */
public class PercreMobCardPlugin extends AbstractMobCardEdit {


    @Override
    protected void setTitleField(FieldDTO titleField) {
        titleField.addField("hrpi_percre.credentialstype");
    }

    @Override
    protected void setTagField(FieldDTO tagField) {
        // The raw ismajor value lands in this tag, and changeLabel then rewrites its text and
        // border.
        tagField.addField("hrpi_percre.ismajor");
    }

    @Override
    protected void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_percre.percardname");
        contentFields.addField("hrpi_percre.number");
        contentFields.addField("hrpi_percre.expirationdate");
    }

    @Override
    protected boolean hasDeleteOperate() {
        return true;
    }

    @Override
    protected boolean hasAddOperate() {
        return true;
    }

    @Override
    protected String getOrderBys(String tableName) {
        // 主证件在前，再按照创建时间降序
        return "ismajor desc, createtime desc";
    }

    /**
     * Acts only on the label whose id is the ismajor field; every other label passes through
     * unchanged.
     */
    @Override
    protected void changeLabel(LabelAp labelAp) {
        if ("hrpi_percre.ismajor".equals(labelAp.getId())) {
            // Style and border are created when absent, so the border setters below never run on
            // null.
            if (labelAp.getStyle() == null) {
                labelAp.setStyle(new Style());
            }
            if (labelAp.getStyle().getBorder() == null) {
                labelAp.getStyle().setBorder(new Border());
            }
            Border border = labelAp.getStyle().getBorder();
            // 根据为true的值展示"主证件"，其余不展示
            if ("true".equals(labelAp.getName().getLocaleValue())) {
                // For example, ismajor true shows the localized badge text in grey inside a thin
                // grey frame on all four sides.
                labelAp.setName(new LocaleString(ResManager.loadKDString("主证件", "PercreCardPlugin_0", "hr-hspm-formplugin", new Object[0])));
                labelAp.setForeColor("#666666");
                border.setTop("0.5px_solid_#CCCCCC");
                border.setBottom("0.5px_solid_#CCCCCC");
                border.setLeft("0.5px_solid_#CCCCCC");
                border.setRight("0.5px_solid_#CCCCCC");
            } else {
                // Any other text, including "false" or an empty value, clears the label and sets
                // zero-width borders, so no badge is visible.
                labelAp.setName(new LocaleString(""));
                border.setTop("0px_solid_#CCCCCC");
                border.setBottom("0px_solid_#CCCCCC");
                border.setLeft("0px_solid_#CCCCCC");
                border.setRight("0px_solid_#CCCCCC");
            }
        }
    }

    /**
     * Checks run from cheapest to costliest: the stored record, the single cached undeletable id,
     * and then the pending change list. Only if all three pass does the base deletion run.
     */
    @Override
    protected void handleDel(String key) {
        // The record id follows the last colon of the key: "card:del:1001" gives "1001". With no
        // colon, lastIndexOf returns -1 and the whole key is used.
        String id = key.substring(key.lastIndexOf(':') + 1);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_percre");
        DynamicObject dy = serviceHelper.queryOne(id);
        // A credential already saved as major is refused before any cache is read.
        boolean isMajor = dy.getBoolean("ismajor");
        if (isMajor) {
            // 主证件不可删除
            getView().showErrorNotification(ResManager.loadKDString("主证件不可删除。", "PercreCardPlugin_1", "hr-hspm-formplugin", new Object[0]));
            // Early exits release the mutex here because super.handleDel is never reached on these
            // paths.
            MutexHelper.release(getView());
        } else {
            // The home page cache holds at most one id under this key, and it is compared as text
            // against the id taken from the key.
            String delete = PageCacheUtils.getHomePageCache(getView()).get("unableDelete");//缓存的不可删除证件
            if (id.equals(delete)) {
                // 待生效的主证件不可删除
                getView().showErrorNotification(ResManager.loadKDString("待生效的主证件不可删除。", "PercreCardPlugin_2", "hr-hspm-formplugin", new Object[0]));
                MutexHelper.release(getView());
                return;
            }
            // 页签名称
            tabList = ParamAnalysisUtil.getParams(getView().getFormShowParameter());
            // tabList was just refreshed from the show parameters. The change cache key is built
            // from its group name, so group "percre" reads "percre-entrycache".
            String entrycache = PageCacheUtils.getHomePageCache(getView()).get(tabList.get("groupname") + "-" + "entrycache");//增删改信息缓存
            List<HashMap<String, Object>> collection = new ArrayList<>();
            // An absent or empty cache means there are no pending changes to check, so deletion
            // goes ahead.
            if (HRStringUtils.isNotEmpty(entrycache)) {
                collection = (List) SerializationUtils.fromJsonString(entrycache, List.class);
                // The cached JSON is a list of change maps. A match needs dataid equal to the id
                // parsed as a Long and fieldname equal to "ismajor".
                List<Map> collect = collection.stream()
                    .filter(e -> e.get("dataid").equals(Long.parseLong(id)) && e.get("fieldname").equals("ismajor")).collect(Collectors.toList());
                for (Map map : collect) {
                    // The value is turned into a string first, so both Boolean true and the text
                    // "true" count as major. A null becomes "null" and parses as false.
                    String newvalue = String.valueOf(map.get("newvalue"));
                    if (Boolean.parseBoolean(newvalue)) {
                        // 待生效的主证件不可删除
                        getView().showErrorNotification(ResManager.loadKDString("待生效的主证件不可删除。", "PercreCardPlugin_2", "hr-hspm-formplugin", new Object[0]));
                        MutexHelper.release(getView());
                        return;
                    }
                }
            }
            // Reached only when the record, the undeletable id and every pending ismajor change
            // all allowed the delete.
            super.handleDel(key);
        }
    }

    /**
     * Builds the card for dataList entry i. The order is: check the data, derive a per-record copy
     * of the card configuration, then add the title, name and number rows, then add the first-row
     * decoration and the frame.
     */
    @Override
    protected FlexPanelAp drawCard(Map<String, Object> group, List<Map<String, String>> dataList, int i, boolean marginBottom) {
        Map<String, String> data = dataList.get(i); //数据map
        Object dataId = CardDrawElyMobHelper.getDataId(data);
        // The per-record configuration's usedFieldSet is emptied, so each card starts with no
        // fields recorded as used.
        checkData(dataId);
        //按每条数据调整卡片字段
        CardDrawDTO newcardDrawDTO = this.adjuestCardDrawFields(this.cardDrawDTO, data);
        //清空已使用的字段
        newcardDrawDTO.usedFieldSet.clear();

        // 创建卡片内容组件
        FlexPanelAp cardContentAp = CardDrawElyMobHelper.createCardContentAp(data);

        List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(group);
        // The map is keyed by full field name. Two fields in the group with the same full name
        // would make Collectors.toMap throw IllegalStateException.
        Map<String, Map<String, Object>> fieldMap = fields.stream()
            .collect(Collectors.toMap(val -> CardDrawElyMobHelper.getFullFieldName(val), val -> val));//使用原始结构
        FlexPanelAp titleRowAp = CardDrawElyMobHelper.createTitleRowAp(fieldMap, newcardDrawDTO, new HashMap<>(0), data);
        // An empty title row is left out entirely instead of adding a blank panel.
        if (titleRowAp.getItems().size() > 0) {
            changeLabel(titleRowAp);
            cardContentAp.getItems().add(titleRowAp);
        }

        // The name and number rows are always added in this order, even when their values are
        // blank.
        String name = ResManager.loadKDString("姓名", "PercreMobCardPlugin_0", "sdk-hr", new Object[0]);
        // 加入姓名
        cardContentAp.getItems().add(getRowPanelAp(data, name, "hrpi_percre.percardname"));

        // 证件编号
        String number = ResManager.loadKDString("证件号", "PercreMobCardPlugin_1", "sdk-hr", new Object[0]);

        // 加入证件编号
        cardContentAp.getItems().add(getRowPanelAp(data, number, "hrpi_percre.number"));

        // 判断是否画放弃按钮
        boolean hasAbandonButton = DecorateFirstRow(data, cardContentAp);

        // The flag returned by DecorateFirstRow is passed on with marginBottom, so createCard can
        // add the abandon button.
        return createCard(cardContentAp, marginBottom, data, hasAbandonButton);
    }


    /**
     * Builds a column with a grey caption label above a darker value label, with the same font
     * size on both.
     */
    private FlexPanelAp getRowPanelAp(Map<String, String> data, String titleName, String fieldName) {

        Object dataId = CardDrawElyMobHelper.getDataId(data);
        // The key joins the data id and the caption. Id 1001 with caption "Name" gives
        // "1001crName", so the panel is "1001crNameflex" and the labels are "1001crNamenamelabel"
        // and "1001crNamevaluel". Rows stay distinct within a card and across cards.
        String key = dataId + "cr" + titleName; //构建各组件的标识用key
        FlexPanelAp contentRowAp = new HRFlexPanelAp.Builder(key + "flex")
            .setDirection("column")
            .setName(key + "flex")
            .setShrink(1)
            .setGrow(0)
            .setMarginTop("8px")
            .build();
        //添加内容label：标题
        LabelAp labelAp = new LabelAp();
        labelAp.setName(new LocaleString(titleName));
        labelAp.setKey(key + "namelabel");
        labelAp.setForeColor("#999999");
        labelAp.setFontSize(12);
        contentRowAp.getItems().add(labelAp);

        String contentText = data.get(fieldName);
        LabelAp labelAp2 = new LabelAp();
        // A missing or blank value shows as an empty label.
        labelAp2.setName(new LocaleString(HRStringUtils.isBlank(contentText) ? "" : contentText));
        labelAp2.setKey(key + "valuel");
        labelAp2.setForeColor("#212121");
        labelAp2.setFontSize(12);
        labelAp2.setShrink(1);
        labelAp2.setGrow(0);
        labelAp2.setWidth(new LocaleString("100%"));
        contentRowAp.getItems().add(labelAp2);

        return contentRowAp;
    }
}
