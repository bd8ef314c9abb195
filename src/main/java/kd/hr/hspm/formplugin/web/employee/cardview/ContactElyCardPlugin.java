/*
 * Contact card that draws fields from both the family-member and the emergency-contact entities.
 * Records from either table are listed oldest first by createtime. customValue adds the
 * relationship or contact-type caption in parentheses after the person's name, but only when that
 * companion field is configured for the view.
 */
package kd.hr.hspm.formplugin.web.employee.cardview;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.SmallElyCardEdit;

/**
 * @Description 联系人信息
 */
public class ContactElyCardPlugin extends SmallElyCardEdit {

    /**
     * The first argument is the name and the second is the relation or type caption, so a name A
     * with caption B displays as "A (B)".
     */
    private static final String FORMAT = "{0} ({1})";

    @Override
    public void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_familymemb.name");
        contentFields.addField("hrpi_familymemb.mobilephone");
        contentFields.addField("hrpi_familymemb.country");
        contentFields.addField("hrpi_emrgcontact.emrgphone");
        contentFields.addField("hrpi_emrgcontact.country");
        contentFields.addField("hrpi_emrgcontact.emrgname");
    }

    @Override
    public boolean hasAddOperate() {
        return true;
    }

    @Override
    public boolean hasEditOperate() {
        return true;
    }

    @Override
    public boolean hasDeleteOperate() {
        return true;
    }

    @Override
    public String getOrderBys(String tableName) {
        // No sort direction is given, so both contact tables sort by createtime ascending. All
        // other tables keep the parent's ordering.
        if ("hrpi_familymemb".equals(tableName) || "hrpi_emrgcontact".equals(tableName)) {
            return "createtime";
        }
        return super.getOrderBys(tableName);
    }

    @Override
    protected boolean isgroupNameTitle() {
        return true;
    }


    @Override
    public boolean customValue(Map<String, String> dataMap, Map<String, Object> field, Object value, Map<String, Object> orginalDataMap) {
        // Only the two name fields are rewritten, and only when the view's multi-view
        // configuration holds both the name and its companion field. The companion object comes
        // from the unformatted row data. A blank caption or a value that is not a DynamicObject
        // falls through to false.
        String key = ParamAnalysisUtil.getFullFieldName(field);
        if ("hrpi_familymemb.name".equals(key) && ParamAnalysisUtil.exist(this.getMultiViewConfig(this.getView()), new String[]{"hrpi_familymemb.name", "hrpi_familymemb.familymembship"})) {
            Object familymembship = orginalDataMap.get("familymembship");
            if (familymembship instanceof DynamicObject) {
                DynamicObject familyMembship = (DynamicObject) familymembship;
                if (HRStringUtils.isNotEmpty(familyMembship.getString("name"))) {
                    dataMap.put("hrpi_familymemb.name", MessageFormat.format(FORMAT, value, familyMembship.getString("name")));
                    return true;
                }
            }
        } else if ("hrpi_emrgcontact.emrgname".equals(key) && ParamAnalysisUtil.exist(this.getMultiViewConfig(this.getView()), new String[]{"hrpi_emrgcontact.emrgname", "hrpi_emrgcontact.emergcontactype"})) {
            Object emergcontactype = orginalDataMap.get("emergcontactype");
            if (emergcontactype instanceof DynamicObject) {
                DynamicObject familyMembship = (DynamicObject) emergcontactype;
                if (HRStringUtils.isNotEmpty(familyMembship.getString("name"))) {
                    dataMap.put("hrpi_emrgcontact.emrgname", MessageFormat.format(FORMAT, value, familyMembship.getString("name")));
                    return true;
                }
            }
        }
        // Returning false means this method left dataMap untouched.
        return false;
    }
}
