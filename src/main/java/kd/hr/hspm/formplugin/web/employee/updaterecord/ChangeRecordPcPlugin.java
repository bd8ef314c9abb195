/*
 * Builds the PC view of an employee's change records: a left navigation column of clickable
 * labels, one per configured tab that has records, and a right area that opens the
 * hspm_changerecordlist form for the chosen tab. draw() runs after the base class has written the
 * tabInfoMap and tabPageNameMap page-cache entries. Both the navigation and the click handling are
 * keyed by the lowercased tab keys of those maps. onGetControl gives the framework a Label wired
 * to this plugin for each tab key, so clicks reach click(), which reopens the right area and
 * restyles the labels. The last selected key is kept in the view's page cache under lastlab.
 */
package kd.hr.hspm.formplugin.web.employee.updaterecord;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.formplugin.web.employee.updaterecord.base.ChangeRecordBasePlugin;

/**
 * PC端查看变动记录
 */
public class ChangeRecordPcPlugin extends ChangeRecordBasePlugin {

    /**
     * 绘制分录信息时候的： 左侧的导航以及右侧的内容区域
     * 1.左侧的导航(tab页面)，根据页面信息组的映射，例如：简历信息组的名称，学历信息组的名称。
     * 2.右侧的内容区域，根据页面信息组的映射，例如：简历信息组的value1,value2...。
     */
    @Override
    protected void draw() {
        //1.从页面缓存获取导航菜单的数据
        Map<String, String> tabPageNameMap = (Map)SerializationUtils.fromJsonString(getPageCache().get("tabPageNameMap"), Map.class);
        //2.从页面缓存获取信息组对应的页面编码
        Map<String, List<String>> tabInfoMap = (Map)SerializationUtils.fromJsonString(getPageCache().get("tabInfoMap"), Map.class);
        // Holds the key of the first tab found to have records; that tab is opened and highlighted
        // once the navigation is built.
        String firstGroup = null;
        //3.构建导航菜单的容器,资料页面信息
        FlexPanelAp relatePanelAp = new HRFlexPanelAp.Builder("flexpanelrelateinfo").setWrap(false).setDirection("column").build();
        // A tab key becomes a navigation entry only if it has change records, so tabs with none
        // never appear on the left.
        for (Map.Entry<String, List<String>> entry : tabInfoMap.entrySet()) {
            //4.获取对应的数据
            List<Map<String, Object>> list = getChangeRecord(entry.getValue(), true);
            if (!CollectionUtils.isEmpty(list)) {
                //4.1 例：教育经历，简历信息
                String pageKey = entry.getKey();
                //4.2 导航上显示的名称
                String groupName = tabPageNameMap.get(entry.getKey());
                // Each entry is a 160px by 40px row panel keyed itempanelap plus the tab key;
                // setColorForClick later rebuilds a panel under the same key to restyle it, so the
                // two key formats must match.
                FlexPanelAp relateLabelPanelAp = new HRFlexPanelAp.Builder("itempanelap" + pageKey). // 容器id
                        setWrap(false).setDirection("row").setAlignContent("flex-start").setWidth("160px").setAlignItems("flex-start").setHeight("40px").build(); // 整个容器的宽高
                // The label's key and id are the tab key itself, which is what onGetControl
                // matches and click() reads back.
                LabelAp lblRelatePageAp = new HRLabelAp.Builder(pageKey).setId(pageKey) // 标签容器id
                        .setName(groupName).setFontSize(14).setClickable(true).setForeColor("#333333").setPaddingLeft("20px").setMarginTop("10px").build(); // 标签属性
                relateLabelPanelAp.getItems().add(lblRelatePageAp);
                // 5.最终嵌入容器里面的资料组
                relatePanelAp.getItems().add(relateLabelPanelAp);
                if (firstGroup == null) {
                    firstGroup = pageKey;
                }
            }
        }
        // 6.构建左侧的导航为框架控件,刷新到页面
        Container container = (Container)this.getView().getControl("flexpanelrelateinfo");
        // The runtime controls built from the designed panel are appended to the existing
        // container and indexed with the view before the container's metadata is pushed to the
        // client.
        container.getItems().addAll(((Container)relatePanelAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(container.getItems());
        this.getView().updateControlMetadata("flexpanelrelateinfo", relatePanelAp.createControl());
        // 7.展示第一个信息组的数据
        if (null != firstGroup) {
            // If no tab has records, firstGroup stays null and the right area is not opened.
            showRightPageInContainer(firstGroup);
            setSelectStyle(firstGroup, this.getView());
        }

    }

    /**
     * 在右侧容器中展示对应信息组的变动记录列表
     *
     * @param relatedNumber 关联的资料页面编码: 简历，或者简历!@#sdf.sdfs
     */
    private void showRightPageInContainer(String relatedNumber) {
        // relatedNumber must be a tab key as stored by the base class; an unknown key or an empty
        // entity list returns without opening anything.
        Map<String, List<String>> tabInfoMap = (Map)SerializationUtils.fromJsonString(getPageCache().get("tabInfoMap"), Map.class);
        List<String> entityNames = tabInfoMap.get(relatedNumber);
        if (CollectionUtils.isEmpty(entityNames)) {
            return;
        }

        // Opens hspm_changerecordlist read-only inside the mainpagepanel container, passing the
        // tab's entity names and the cached person ids as custom parameters; each call opens the
        // form again in the same container.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("mainpagepanel");
        showParameter.setCustomParam("entityNames", entityNames);
        showParameter.setCustomParam("values", getUserInfo());
        showParameter.setFormId("hspm_changerecordlist");
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 通过在次元数据的方式添加事件监听
     *
     * @param args 参数
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        // The framework asks here for a control by key; returning a click-listening Label for a
        // tab key lets clicks on the dynamically added labels reach this plugin's click().
        FormView formView = (FormView)args.getSource();
        Map<String, String> tabPageNameMap = (Map)SerializationUtils.fromJsonString(getPageCache().get("tabPageNameMap"), Map.class);
        // Until the base class has cached the map there are no tabs, so no control is supplied.
        if (tabPageNameMap == null || tabPageNameMap.size() == 0) {
            return;
        }
        for (String infoGroupName : tabPageNameMap.keySet()) {
            // Keys are compared ignoring case, and the Label takes the stored lowercased key,
            // which click() then reads.
            if (infoGroupName.equalsIgnoreCase(args.getKey())) {
                Label relateLabel = new Label();
                relateLabel.setKey(infoGroupName);
                relateLabel.setView(formView);
                relateLabel.addClickListener(this);
                args.setControl(relateLabel);
                return;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only label clicks are handled; the key is lowercased with the English locale to match
        // the lowercased tab keys.
        if (evt.getSource() instanceof Label) {
            // 当前点击的label
            Label curClickLabel = (Label)evt.getSource();
            String labelName = curClickLabel.getKey();
            showRightPageInContainer(labelName.toLowerCase(Locale.ENGLISH));
            setSelectStyle(labelName.toLowerCase(Locale.ENGLISH), this.getView());
        }
    }

    /**
     * Highlights currNumber, records it under lastlab, and resets the previously selected label to
     * the normal style; clicking the tab that is already selected returns early and redraws
     * nothing.
     */
    private void setSelectStyle(String currNumber, IFormView view) {
        String oldClickNumber = view.getPageCache().get("lastlab");
        if (HRStringUtils.isNotEmpty(oldClickNumber)) {
            if (oldClickNumber.equals(currNumber)) {
                return;
            }
        }

        // 现在点击的名称对应的资料组
        Map<String, String> tabPageNameMap = (Map)SerializationUtils.fromJsonString(this.getPageCache().get("tabPageNameMap"), Map.class);
        // 设置缓存，显示点击组的名称
        view.getPageCache().put("lastlab", currNumber);
        // 当前点击的
        String curGroupName = tabPageNameMap.get(currNumber);
        // 当前之前点击的，实现点击前后色彩的变化
        if (HRStringUtils.isNotEmpty(curGroupName)) { setColorForClick(currNumber, curGroupName, "1", view); }
        // 上次点击的设置元素的正常态的样式
        String oldGroupName = tabPageNameMap.get(oldClickNumber);
        // The previous label is reset only when its key maps to a non-empty name in
        // tabPageNameMap.
        if (HRStringUtils.isNotEmpty(oldGroupName)) { setColorForClick(oldClickNumber, oldGroupName, "0", view); }
    }


    /**
     * 设置点击前后样式的变化
     * 选择的传递的参数,1表示点击,0表示正常态
     */
    private static void setColorForClick(String regNumber, String groupName, String click, IFormView view) {
        // Rebuilds the label and its row panel from scratch and pushes both as metadata updates;
        // click "1" gives theme-coloured text, a light theme background (themeColor|10), a 2px
        // left border and full width, and any other value gives #333333 text on white.
        LabelAp lblRelatePageAp = new HRLabelAp.Builder(regNumber).setId(regNumber) // 标签容器id
                .setName(groupName).setFontSize(14).setClickable(true).setMarginTop("10px").build(); // 标签属性
        // Replaces the label's style with 20px left padding and a 10px top margin.
        setInitOrClickStyle(lblRelatePageAp, "20px");
        if ("1".equals(click)) {
            lblRelatePageAp.setForeColor("themeColor");
        } else {
            lblRelatePageAp.setForeColor("#333333");
        }
        // The label is pushed on its own first, still with 20px padding.
        view.updateControlMetadata(lblRelatePageAp.getKey(), lblRelatePageAp.createControl());

        FlexPanelAp relateLabelPanelAp = new HRFlexPanelAp.Builder("itempanelap" + regNumber). // 容器id
                setWrap(false).setDirection("row").setJustifyContent("flex-start").setAlignItems("flex-start").setHeight("40px").build(); // 整个容器的宽高
        if ("1".equals(click)) {
            relateLabelPanelAp.setBackColor("themeColor|10");
            Style style = new Style();
            Border border = new Border();
            String borderStyle = "2px_solid_themeColor";
            border.setLeft(borderStyle);
            style.setBorder(border);
            // When selected, the label's padding drops to 18px so that, with the 2px left border,
            // the text still starts 20px from the edge like unselected labels; the panel pushed
            // below carries this 18px version.
            setInitOrClickStyle(lblRelatePageAp, "18px");
            relateLabelPanelAp.setStyle(style);
            relateLabelPanelAp.setWidth(new LocaleString("100%"));
        } else {
            relateLabelPanelAp.setBackColor("#ffffff");
        }
        relateLabelPanelAp.getItems().add(lblRelatePageAp);
        view.updateControlMetadata(relateLabelPanelAp.getKey(), relateLabelPanelAp.createControl());

    }

    /**
     * Replaces the label's whole style, so any earlier padding or margin is discarded; the top
     * margin is always 10px.
     */
    private static void setInitOrClickStyle(LabelAp lblRelatePageAp, String left) {
        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft(left);
        style.setPadding(padding);
        Margin margin = new Margin();
        margin.setTop("10px");
        style.setMargin(margin);
        lblRelatePageAp.setStyle(style);
    }

}
