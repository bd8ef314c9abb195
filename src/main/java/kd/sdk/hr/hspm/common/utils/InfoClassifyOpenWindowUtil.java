/*
 * Builds, but does not show, modal FormShowParameter objects for an info-classify list: one opens
 * a row's detail form in edit mode, the other opens the import start page with the list's bill
 * form and plug-in passed as custom parameters.
 */
package kd.sdk.hr.hspm.common.utils;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;

/**
 * 信息分类列表打开窗口
 */
public class InfoClassifyOpenWindowUtil {

    /**
     * 历史非线性导入的开始页
     */
    private static final String HIS_NONLINE_IMPORT_START = "hrcs_hisnonlineimportstart";

    /**
     * 列表超链接：弹窗编辑该行的详情表单
     *
     * @param pkId    行主键
     * @param caption 标题
     */
    public static FormShowParameter openWindowForListHyperLink(Long pkId, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO, String caption) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(infoClassifyEntityKeyDTO.getFormKey());
        formShowParameter.setPkId(pkId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCaption(caption);
        // Modal show type keeps the list blocked until the dialog closes.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        return formShowParameter;
    }

    /**
     * 列表导入：弹窗打开导入开始页，导入到列表的单据
     *
     * @param importPlugin 导入插件
     */
    public static FormShowParameter openWindowForHisNonLineImportStartPage(ListView listView, String importPlugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(HIS_NONLINE_IMPORT_START);
        // The start page receives the target bill form and import plug-in only through these two
        // custom parameter keys.
        formShowParameter.setCustomParam("billFormId", listView.getBillFormId());
        formShowParameter.setCustomParam("importPlugin", importPlugin);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        return formShowParameter;
    }
}
