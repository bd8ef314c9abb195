/*
 * Supplies the credential card for entity hrpi_percre through overridden SmallElyCardEdit hooks:
 * title, tag and content field lists, row order, tag label styling and delete handling. Rows list
 * major credentials first, and the ismajor tag shows an outlined caption only when its value is
 * true. Deletion is refused in three cases: the stored record is major, its id is cached under
 * unableDelete in the home page cache, or a cached pending edit of the record sets ismajor to
 * true. Only when none of these applies is the key passed on to the base delete handling.
 */
package kd.hr.hspm.formplugin.web.employee.cardview;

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
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.SmallElyCardEdit;

/**
 * @desc 证件手风琴插件
 */
public class PercreElyCardPlugin extends SmallElyCardEdit {

    /**
     * Static query helper bound to entity hrpi_percre; handleDel uses it to load the record being
     * deleted by id so its stored ismajor flag can be read.
     */
    private static final HRBaseServiceHelper percreHelper = new HRBaseServiceHelper("hrpi_percre");//证件信息

    @Override
    public void setTitleField(FieldDTO titleField) {
        // 放要显示的字段
        titleField.addField("hrpi_percre.credentialstype");
    }

    @Override
    public void setTagField(FieldDTO tagField) {
        //放要显示的字段 标签
        tagField.addField("hrpi_percre.ismajor");
    }

    @Override
    public void setContentField(FieldDTO contentFields) {
        //放要显示的字段
        contentFields.addField("hrpi_percre.percardname");
        contentFields.addField("hrpi_percre.number");
        contentFields.addField("hrpi_percre.expirationdate");
    }

    @Override//新增
    public boolean hasAddOperate() {
        return true;
    }

    @Override//修改
    public boolean hasEditOperate() {
        return true;
    }

    @Override//删除
    public boolean hasDeleteOperate() {
        return true;
    }

    @Override
    public String getOrderBys(String tableName) {
        // The table name is ignored; major credentials sort ahead of the rest, and within each
        // group the newest creation time comes first.
        return "ismajor desc, createtime desc";
    }

    /**
     * 设置主证件标签样式
     */
    @Override
    protected void changeLabelStyle(LabelAp labelAp) {
        // Only the major-credential tag label is restyled; other labels are left as they are, and
        // this override does not call the base implementation.
        if ("hrpi_percre.ismajor".equals(labelAp.getId())) {
            if (labelAp.getStyle() == null) {
                labelAp.setStyle(new Style());
            }
            // Style and border are created when absent so the border read just below is never
            // null.
            if (labelAp.getStyle().getBorder() == null) {
                Style style = labelAp.getStyle();
                style.setBorder(new Border());
            }
            Border border = labelAp.getStyle().getBorder();
            // The tag text carries the raw boolean, so "true" marks a major credential: its text
            // becomes the localized major-credential caption in grey with a 0.5px solid grey
            // outline on all four sides.
            if ("true".equals(labelAp.getName().getLocaleValue())) {
                labelAp.setName(new LocaleString(ResManager.loadKDString("主证件", "PercreCardPlugin_0", "hr-hspm-formplugin", //主证件
                        new Object[0])));
                labelAp.setForeColor("#666666");
                border.setTop("0.5px_solid_#666666");
                border.setBottom("0.5px_solid_#666666");
                border.setLeft("0.5px_solid_#666666");
                border.setRight("0.5px_solid_#666666");
            } else {
                // Any other value, such as "false", blanks the text and drops the style, so
                // non-major cards show no tag.
                labelAp.setName(new LocaleString(""));
                labelAp.setStyle(null);
            }
        }
    }

    @Override
    protected void handleDel(String key) {

        String[] delKey = getDelKey(key);
        // The third segment of the split delete key is taken as the record id; it is used for the
        // database lookup, for the unableDelete comparison and, parsed as a long, for matching
        // cached edits.
        String id = delKey[2];
        DynamicObject dy = percreHelper.queryOne(id);
        boolean isMajor = dy.getBoolean("ismajor");
        // The stored flag is checked first, so an already-major credential is refused before any
        // cache is consulted.
        if (isMajor) {//是主证件不允许删除
            getView().showErrorNotification(ResManager.loadKDString("主证件不可删除。", "PercreCardPlugin_1", "hr-hspm-formplugin", //主证件不可删除。
                    new Object[0]));
            // Each of the three refusal paths releases the view's mutex before leaving, because
            // the base delete handling is not reached on those paths.
            MutexHelper.release(this.getView());
        } else {
            // Second check: an exact string match between the id and the value cached under
            // unableDelete shows the pending-major error and refuses deletion.
            String delete = PageCacheUtils.getHomePageCache(getView()).get("unableDelete");
            if (id.equals(delete)) {//待生效的主证件不允许删除
                getView().showErrorNotification(ResManager.loadKDString("待生效的主证件不可删除。", "PercreCardPlugin_2", "hr-hspm-formplugin", //待生效的主证件不可删除。
                        new Object[0]));
                MutexHelper.release(this.getView());
            } else {
                // 磁贴卡片编辑对象缓存key
                Map<String, Object> tabList = getMultiViewConfig(getView());
                //从页面缓存获取人员信息子集数据
                String entrycache = PageCacheUtils.getHomePageCache(getView())
                        .get(tabList.get("groupname") + "-" + "entrycache");
                List<HashMap<String, Object>> collection = new ArrayList<>();
                // Third check, run only when cached edits exist: the cache key is the groupname
                // from the multi-view config plus "-entrycache", and its JSON list holds maps with
                // dataid, fieldname and newvalue.
                if (HRStringUtils.isNotEmpty(entrycache)) {//存在页面缓存时检查主证件变动
                    collection = SerializationUtils.fromJsonString(entrycache, List.class);
                    // Keeps only entries whose dataid equals the id as a Long and whose fieldname
                    // is ismajor.
                    List<Map> collect = collection.stream().filter(e -> e.get("dataid").equals(Long.parseLong(id)) && e.get("fieldname").equals("ismajor")).collect(Collectors.toList());
                    for (Map map : collect) {
                        String newvalue = String.valueOf(map.get("newvalue"));
                        // newvalue is turned into a string and parsed, so true or "TRUE" blocks
                        // deletion, while false, null (which becomes "null") or any other text
                        // lets the loop continue.
                        if (Boolean.parseBoolean(newvalue)) {//主证件变动待生效，页面缓存的中值
                            getView().showErrorNotification(ResManager.loadKDString("待生效的主证件不可删除。", "PercreCardPlugin_2", "hr-hspm-formplugin", //待生效的主证件不可删除。
                                    new Object[0]));
                            MutexHelper.release(this.getView());
                            return;
                        }
                    }
                }
                // Reached only when none of the three checks refused; the key is then handled by
                // the base delete logic.
                super.handleDel(key);
            }
        }
    }

}
