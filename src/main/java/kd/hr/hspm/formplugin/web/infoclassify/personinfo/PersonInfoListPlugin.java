/*
 * List plugin for person basic information that sets up its columns, opens records from hyperlinks
 * and rounds service length values. Column lists are built from field keys, some of them dotted
 * paths prefixed by hrpi_person, hrpi_pertsprop or hrpi_perregion. A hyperlink click opens the
 * detail form with a close callback whose action id is the form update operation key.
 * multiEditData rounds entservicelen and servicelen in the list rows to the scales in the
 * hspm_personinfo metadata.
 */
package kd.hr.hspm.formplugin.web.infoclassify.personinfo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;
import kd.sdk.hr.hspm.common.enums.InfoClassifyFormOperateEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.InfoClassifyOpenWindowUtil;
import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyListPlugin;

public class PersonInfoListPlugin extends InfoClassifyListPlugin {

    /**
     * Builds a new list on each call, in this order: avatar, the person's name, then the number.
     */
    protected List<String> initDefaultFixedColumnList() {
        List<String> fixedColumnList = new ArrayList<>();
        // 头像照片
        fixedColumnList.add("headsculpture");
        // 姓名
        fixedColumnList.add("hrpi_person.name");
        // 编号
        fixedColumnList.add("hrpi_person.number");
        return fixedColumnList;
    }

    /**
     * Appends to the list it is given instead of returning one, so these keys follow whatever the
     * list already holds.
     */
    protected void customerVisibleColumnList(List<String> visibleColumnList) {
        // 英文名
        visibleColumnList.add("nameen");
        // 英文名
        visibleColumnList.add("enname");
        // 姓名显示名称
        visibleColumnList.add("displayname");
        // 母语姓名
        visibleColumnList.add("nativelngname");
        // 称谓
        visibleColumnList.add("title");
        // 曾用名
        visibleColumnList.add("formername");
        // 出生日历类型
        visibleColumnList.add("birthdaytype");
        // 阳历日期
        visibleColumnList.add("julianbirthday");
        // 阴历日期
        visibleColumnList.add("lunarcalendarbirthday");
        // 生肖
        visibleColumnList.add("symbolicanimals.name");
        // 星座
        visibleColumnList.add("constellation.name");
        // 血型
        visibleColumnList.add("nbloodtype.name");
        // 身高
        visibleColumnList.add("height");
        // 结婚登记日期
        visibleColumnList.add("marriageregistdate");
        // 子女数
        visibleColumnList.add("hrpi_pertsprop.childrennumber");
        // 籍贯
        visibleColumnList.add("hrpi_perregion.nativeplace");
        // 出生地
        visibleColumnList.add("hrpi_perregion.birthplace");
        // 政治面貌
        visibleColumnList.add("hrpi_perregion.politicalstatus.name");
        // 党派
        visibleColumnList.add("hrpi_perregion.party.name");
        // 入党日期
        visibleColumnList.add("hrpi_perregion.joinpartydate");
        // 宗教信仰
        visibleColumnList.add("hrpi_perregion.religion.name");
    }

    /**
     * Only delegates to the base class, so new-button handling is unchanged.
     */
    @Override
    protected void beforeDoOperateForListBtnNew(BeforeDoOperationEventArgs args, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        super.beforeDoOperateForListBtnNew(args, infoClassifyEntityKeyDTO);
    }

    /**
     * Opens the detail form for the clicked primary key under the localised title for basic
     * information.
     */
    protected void billListHyperLinkClick(HyperLinkClickArgs args, Long pkId, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        FormShowParameter formShowParameter = InfoClassifyOpenWindowUtil.openWindowForListHyperLink(pkId, infoClassifyEntityKeyDTO, ResManager.loadKDString("基本信息", "PersonInfoListPlugin_0", "hr-hspm-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, InfoClassifyFormOperateEnum.FORM_BTN_UPDATE.getOperateKey()));
        this.getView().showForm(formShowParameter);
    }

    public DynamicObjectCollection multiEditData(DynamicObjectCollection data) {
        MainEntityType hspmPersoninfoEntityType = MetadataServiceHelper.getDataEntityType("hspm_personinfo");
        DecimalProp entservicelen = (DecimalProp) hspmPersoninfoEntityType.getProperty("entservicelen");
        // Both scales are read once from the hspm_personinfo metadata and applied to every row in
        // place, and the same collection is returned. With a scale of 2, 3.145 becomes 3.15 under
        // half-up or 3.14 under half-down, whichever BusinessUtils.getBusiYearRoundingMode
        // returns.
        int entservicelenScale = entservicelen.getScale();
        DecimalProp servicelen = (DecimalProp) hspmPersoninfoEntityType.getProperty("servicelen");
        int servicelenScale = servicelen.getScale();
        data.forEach(dy -> {
            DataEntityPropertyCollection properties = dy.getDynamicObjectType().getProperties();
            // Rows whose type lacks the property are left as they are.
            if (properties.containsKey("entservicelen")) {
                dy.set("entservicelen", dy.getBigDecimal("entservicelen").setScale(entservicelenScale, BusinessUtils.getBusiYearRoundingMode()));
            }
            if (properties.containsKey("servicelen")) {
                dy.set("servicelen", dy.getBigDecimal("servicelen").setScale(servicelenScale, BusinessUtils.getBusiYearRoundingMode()));
            }
        });
        return data;
    }
}
