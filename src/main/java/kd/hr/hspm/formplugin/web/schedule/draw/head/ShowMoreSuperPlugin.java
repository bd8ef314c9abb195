/*
 * Builds the lists of department leaders and superiors at runtime from JSON passed in the custom
 * parameters depleader and supers. For each non-empty parameter, drawFlex takes up to ten people
 * and builds a row panel with one card per person, holding an avatar image and a name label. It
 * puts that row's items into the content2 or content1 control. Before binding, the depleader and
 * supers controls are hidden when their parameter is empty. The static get* methods each return a
 * new, styled control meta, and the indexed ones append the index to id and key so cards stay
 * distinct.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.head;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.business.util.StyleBuilder;

public class ShowMoreSuperPlugin extends HRDataBaseEdit {
    private static final String NAME = "name";
    private static final int SHOW_SIZE = 10;
    private static final Log LOGGER = LogFactory.getLog(ShowMoreSuperPlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        drawFlex(args, "depleader", "content2");
        drawFlex(args, "supers", "content1");

    }

    private void drawFlex(LoadCustomControlMetasArgs args, String paramKey, String flexKey) {
        FormShowParameter source = (FormShowParameter) args.getSource();
        String param = (String) source.getCustomParam(paramKey);
        if (HRStringUtils.isNotEmpty(param)) {
            // Each entry is a map read with the keys name and headsculpture.
            List<Map<String, Object>> infoList = SerializationUtils.fromJsonString(param, List.class);
            // size is the smaller of the list size and SHOW_SIZE: 25 people yield the first 10,
            // and 3 people yield all 3. subList is a view, so the reverse below also reorders
            // those entries inside infoList.
            int size = infoList.size() <= SHOW_SIZE ? infoList.size() : SHOW_SIZE;
            List<Map<String, Object>> realList = infoList.subList(0, size >= SHOW_SIZE ? SHOW_SIZE : size);
            // createLeadersFlexPanelAp walks its list from the last element back, so reversing
            // first keeps the original order. [A, B, C] becomes [C, B, A] and is drawn A, B, C.
            Collections.reverse(realList);
            FlexPanelAp leadersFlexPanelAp = createLeadersFlexPanelAp(realList);
            Map<String, Object> mapHeadMap = new HashMap<>();
            mapHeadMap.put("id", flexKey);
            // Only the generated row's items are used, as the items of the existing control whose
            // id is flexKey.
            mapHeadMap.put("items", leadersFlexPanelAp.createControl().get("items"));
            args.getItems().add(mapHeadMap);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String depleader = (String) formShowParameter.getCustomParam("depleader");
        String supers = (String) formShowParameter.getCustomParam("supers");

        // An empty parameter also means drawFlex added nothing, so the matching control is hidden
        // instead of left blank.
        if (HRStringUtils.isEmpty(depleader)) {
            this.getView().setVisible(false, new String[]{ "depleader" });
        }
        if (HRStringUtils.isEmpty(supers)) {
            this.getView().setVisible(false, new String[]{ "supers" });
        }
    }


    /**
     * 动态画面板
     */
    public static FlexPanelAp createLeadersFlexPanelAp(List<Map<String, Object>> personList) {
        FlexPanelAp myFlexFlexPanelAp = getMyFlexFlexPanelAp();
        // index grows by four per person. The first card uses 1 for the outer panel, 2 for the
        // inner panel, 3 for the name label and 4 for the image, giving the keys personflex1,
        // personflex12, personname3 and headsculpture4. The second card uses 5 to 8.
        int index = 1;
        for (int i = personList.size() - 1; i >= 0; i--) {
            Map<String, Object> map = personList.get(i);
            FlexPanelAp personFlexPanelAp = getPersonFlexPanelAp(index++);
            FlexPanelAp personFlex1PanelAp = getPersonFlex1PanelAp(index++);
            LabelAp personNameLabelAp = getPersonNameLabelAp(index++);
            ImageAp headSculptureImageAp = getHeadSculptureImageAp(index++);
            // A missing name shows as empty text. A missing or empty headsculpture keeps the
            // default head image; otherwise the stored path is expanded to a full URL.
            personNameLabelAp.setName(new LocaleString((String) map.getOrDefault(NAME, "")));
            String pic = (String) map.getOrDefault("headsculpture", "");
            if (HRStringUtils.isNotEmpty(pic)) {
                headSculptureImageAp.setImageKey(HRImageUrlUtil.getImageFullUrl(pic));
            }
            // The outer card holds the image and then the inner column panel, which holds the name
            // label. Each finished card is appended to the row container.
            personFlexPanelAp.getItems().add(headSculptureImageAp);
            personFlex1PanelAp.getItems().add(personNameLabelAp);
            personFlexPanelAp.getItems().add(personFlex1PanelAp);
            myFlexFlexPanelAp.getItems().add(personFlexPanelAp);
        }
        return myFlexFlexPanelAp;
    }

    public static FlexPanelAp getMyFlexFlexPanelAp() {
        // Row container for all cards. Wrap is off, so cards stay on one line, and its id is the
        // parentId each card sets.
        FlexPanelAp ap = new FlexPanelAp();
        ap.setId("kVcGY4BJCq");
        ap.setDirection("row");
        ap.setAlignContent("flex-start");
        ap.setAlignItems("flex-start");
        ap.setJustifyContent("flex-start");
        ap.setIndex(6);
        ap.setKey("myflex");
        ap.setWrap(false);
        ap.setGrow(0);
        return ap;
    }

    public static FlexPanelAp getPersonFlexPanelAp(int index) {
        FlexPanelAp ap = new FlexPanelAp();
        // Each card is 133px wide and 50px high, with id and key suffixed by the index.
        ap.setId("P6iQxj89uf" + index);
        ap.setDirection("row");
        ap.setAlignItems("flex-start");
        ap.setJustifyContent("flex-start");
        ap.setIndex(index);
        ap.setName(new LocaleString(ResManager.loadKDString("Flex容器", "ShowMoreSuperPlugin_0", "hr-hspm-formplugin")));
        ap.setKey("personflex" + index);
        ap.setParentId("kVcGY4BJCq");
        ap.setWrap(false);
        ap.setGrow(0);
        ap.setShrink(1);
        ap.setWidth(new LocaleString("133px"));
        ap.setHeight(new LocaleString("50px"));
        ap.setStyle(StyleBuilder.createStyleBuilder()
                .withMargin("0px", "5px", "5px", "5px")
                .build());
        return ap;
    }

    public static FlexPanelAp getPersonFlex1PanelAp(int index) {
        FlexPanelAp ap = new FlexPanelAp();
        // Column panel 100px wide inside a card. The key is personflex1 plus the index, so index 2
        // gives personflex12.
        ap.setId("P6iQDUj89uf" + index);
        ap.setDirection("column");
        ap.setAlignItems("flex-start");
        ap.setJustifyContent("flex-start");
        ap.setIndex(index);
        ap.setName(new LocaleString(ResManager.loadKDString("Flex容器", "ShowMoreSuperPlugin_0", "hr-hspm-formplugin")));
        ap.setKey("personflex1" + index);
        ap.setParentId("P6iQxj89uf");
        ap.setWrap(false);
        ap.setGrow(0);
        ap.setShrink(1);
        ap.setWidth(new LocaleString("100px"));
        ap.setStyle(StyleBuilder.createStyleBuilder()
                .withMargin("12px", "0px", "0px", "2px")
                .build());
        return ap;
    }

    public static FlexPanelAp getPersonFlex2PanelAp(int index) {
        FlexPanelAp ap = new FlexPanelAp();
        // Unlike the indexed builders, id and key are fixed here, so calls differ only in index.
        ap.setId("P6iAUxj89uf");
        ap.setDirection("row");
        ap.setAlignItems("center");
        ap.setJustifyContent("space-between");
        ap.setIndex(index);
        ap.setName(new LocaleString(ResManager.loadKDString("Flex容器", "ShowMoreSuperPlugin_0", "hr-hspm-formplugin")));
        ap.setKey("personflex2");
        ap.setParentId("P6iQxj89uf");
        ap.setWrap(false);
        ap.setGrow(0);
        ap.setShrink(1);
        ap.setWidth(new LocaleString("100px"));
        ap.setStyle(StyleBuilder.createStyleBuilder()
                .withMargin("0px", "0px", "0px", "0px")
                .build());
        return ap;
    }

    public static ImageAp getHeadSculptureImageAp(int index) {
        ImageAp ap = new ImageAp();
        // Starts with the default head image, which createLeadersFlexPanelAp replaces only when a
        // picture path is present. The image is 24px square with a 12px radius.
        ap.setImageKey("/icons/pc/other/default_head.png");
        ap.setId("micCxIk7ib" + index);
        ap.setRadius("12px");
        ap.setKey("headsculpture" + index);
        ap.setHeight(new LocaleString("24px"));
        ap.setParentId("P6iQxj89uf");
        ap.setWidth(new LocaleString("24px"));
        ap.setGrow(0);
        ap.setShrink(1);
        ap.setStyle(StyleBuilder.createStyleBuilder()
                .withMargin("12px", "0px", "0px", "0px")
                .build());
        return ap;
    }

    public static LabelAp getPersonNameLabelAp(int index) {
        LabelAp ap = new LabelAp();
        ap.setLabelStyle("1");
        ap.setId("dB4fWptkAU" + index);
        ap.setKey("personname" + index);
        // Index stays 1 while id and key take the passed index.
        ap.setIndex(1);
        ap.setParentId("P6iQxj89uf");
        ap.setName(new LocaleString(ResManager.loadKDString("标签", "ShowMoreSuperPlugin_1", "hr-hspm-formplugin")));
        ap.setFontSize(14);
        ap.setWidth(new LocaleString("90px"));
        ap.setStyle(StyleBuilder.createStyleBuilder()
                .withMargin("3px", "4px", "0px", "4px")
                .build());
        ap.setGrow(0);
        ap.setShrink(1);
        return ap;
    }

    public static LabelAp getPosTypeLabelAp() {
        LabelAp ap = new LabelAp();
        ap.setLabelStyle("2");
        // Fixed id and key, so every call returns a meta with the same identity.
        ap.setId("xYitSs6ULw");
        ap.setRadius("10px");
        ap.setKey("postype");
        ap.setForeColor("rgb(85, 130, 243)");
        ap.setIndex(2);
        ap.setParentId("P6iQxj89uf");
        ap.setName(new LocaleString(ResManager.loadKDString("标签", "ShowMoreSuperPlugin_1", "hr-hspm-formplugin")));
        ap.setStyle(StyleBuilder.createStyleBuilder()
                .withMargin("3px", "0px", "0px", "0px")
                .build());
        ap.setGrow(0);
        ap.setShrink(0);
        return ap;
    }

    public static LabelAp getPositionLabelAp() {
        LabelAp ap = new LabelAp();
        ap.setLabelStyle("1");
        // Fixed id and key as well, with a 90px-wide, 14px label captioned by the 岗位 resource.
        ap.setId("dB4fWdtkAU");
        ap.setKey("position");
        ap.setIndex(1);
        ap.setParentId("P6iQxj89uf");
        ap.setName(new LocaleString(ResManager.loadKDString("岗位", "ShowMoreSuperPlugin_2", "hr-hspm-formplugin")));
        ap.setFontSize(14);
        ap.setWidth(new LocaleString("90px"));
        ap.setStyle(StyleBuilder.createStyleBuilder()
                .withMargin("0px", "0x", "0px", "4px")
                .build());
        ap.setGrow(0);
        ap.setShrink(1);
        return ap;
    }
}
