/*
 * Fills an education experience form from an OCR reading of a diploma or degree certificate and
 * controls the OCR hint and add-certificate controls on that form. Both public entry points first
 * require the OCR parameter to be on and the OCR license check to pass. The certificate type id
 * selects the OCR template number and the result class that the algorithm data is mapped into.
 * Each result field is then written to the form only when the form's entity defines that field and
 * the value is not empty. Names are turned into audited base data, and year-month text is turned
 * into dates.
 */
package kd.hr.hspm.formplugin.web.infoclassify.pereduexpinfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.service.ocr.HROcrValidateServiceHelper;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.hr.hspm.common.entity.ocr.DegreeResult;
import kd.hr.hspm.common.entity.ocr.EducationResult;
import kd.sdk.hr.hspm.business.helper.BasedataHelper;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;

/**
 * Description:教育经历 OCR帮助类
 */
public class PereduexpinfoOcrHelper {


    private static final Log LOGGER = LogFactory.getLog(PereduexpinfoOcrHelper.class);

    public void initOcrTipsFlex(final IFormView view) {
        // personId comes from the "person" custom parameter of the show parameter and may be null.
        // The employee status service is called with it before any OCR check.
        Object personId = view.getFormShowParameter().getCustomParam("person");
        Map<Long, Boolean> personIdVsStatusMap = (Map<Long, Boolean>)HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIEmployeeService", "checkEmployeeStatus", new Object[]{Collections.singletonList(personId), "person"});
        //默认隐藏 ocrtipshide
        view.setVisible(false, "ocrtipshide");
        boolean openOcr = HpfsParamUtil.isOpenOcr();
        // When OCR is on and licensed, the "ocrtips" area keeps its state and "ocrtipshide" stays
        // hidden. Otherwise the two are swapped.
        if (openOcr && HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
            //启用OCR时，按人员状态和编辑权限控制证书添加按钮
            if(personId != null && !personIdVsStatusMap.get(personId)){
                if(!BusinessUtils.isAllowInfoClassifyEdit() || !validEditPerm(view)){
                    //不允许编辑人员分类时，隐藏证书添加按钮
                    view.setVisible(false, "hrefaddcert");
                }
            }
        } else {
            LOGGER.info("PereduexpinfoOcrHelper#initOcrTipsFlex checkOcrLicenseGroup is false.");
            view.setVisible(false, "ocrtips");
            view.setVisible(true, "ocrtipshide");
        }
    }

    /**
     * 当前用户对该实体的权限校验
     * @param view form对象
     * @return 是否有权限
     */
    public static boolean validEditPerm(IFormView view){
        // Checks the current user against the form's app id and the data entity type name, using
        // the permission item given as a literal.
        long userId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getAppId();
        String entityName = view.getModel().getDataEntityType().getName();
        return PermissionServiceHelper.checkPermission(userId, appId, entityName, "4715a0df000000ac");
    }

    /**
     * 获取ocr识别后的数据，并赋值到表单字段
     *
     * @param url 文件地址
     */
    public void setOCRValue(final IFormView view, final long educerttypeId, final String url) {
        boolean openOcr = HpfsParamUtil.isOpenOcr();
        if (openOcr && HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
            // The certificate type id picks the OCR template number: 1010 gives "OPM-Diploma" and
            // 1020 gives "OPM-CertificateOfDegree". For any other id the number stays empty and
            // the method returns before the loading mask is shown.
            String number = "";
            if (educerttypeId == 1010L) {
                number = "OPM-Diploma";
            } else if (educerttypeId == 1020L) {
                number = "OPM-CertificateOfDegree";
            }
            if (HRStringUtils.isEmpty(number)) {
                return;
            }
            // The loading mask is removed in the finally block, so every exit after this line
            // hides it, including the early return when data is null.
            view.showLoading(new LocaleString(ResManager.loadKDString("证件内容智能识别中，请稍候。",
                    "PereduexpinfoEditPlugin_2", "hr-hspm-formplugin", new Object[0])));
            try {
                LOGGER.info(String.format("PereduexpinfoOcrHelper#setOCRValue url: %s", url));
                AlgoResultData data = IHspmOcrService.getInstance().distinguishOcrImage(view.getEntityId(), number, url);
                if (data == null) {
                    view.showErrorNotification(
                            ResManager.loadKDString("OCR识别失败，无法填充字段。",
                                    "PercreDrawPlugin_35",
                                    "hr-hspm-formplugin", new Object[0]));
                    return;
                }
                LOGGER.info(String.format("PereduexpinfoOcrHelper#setOCRValue data: %s", data));
                Object resultData = data.getData();
                // A non-zero error code shows the service's own description and leaves the form
                // unchanged.
                if (data.getErrorCode() != 0) {
                    view.showErrorNotification(data.getDescription());
                } else {
                    IDataModel dataModel = view.getModel();
                    if (educerttypeId == 1010L) {
                        // The result is round-tripped through JSON to turn the untyped data into
                        // EducationResult. The same is done for DegreeResult in the 1020 branch.
                        EducationResult educationResult = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(resultData), EducationResult.class);
                        setEducationOCRValue(dataModel, educationResult, educerttypeId);
                    } else if (educerttypeId == 1020L) {
                        DegreeResult degreeResult = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(resultData), DegreeResult.class);
                        setDegreeOCRValue(dataModel, degreeResult, educerttypeId);
                    }
                }
            } catch (Exception e) {
                view.showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。",
                        "PercreDrawPlugin_35",
                        "hr-hspm-formplugin", new Object[0]));
                LOGGER.error("PereduexpinfoOcrHelper#setOCRValue error!", e);
            } finally {
                view.hideLoading();
            }
        } else {
            LOGGER.info("PereduexpinfoOcrHelper#setOCRValue checkOcrLicenseGroup is false.");
        }

    }

    private void setDegreeOCRValue(final IDataModel dataModel, final DegreeResult degreeResult, final long educerttypeId) {
        // The number field name is built from the type id, for example "number_1020". The degree
        // path fills no school system or dates but adds the degree base data.
        setOCRTextValue(dataModel, "number_" + educerttypeId, degreeResult.getDegreeCertificationId());
        setOCRTextValue(dataModel, "major", degreeResult.getDiscipline());
        isAuditBaseData(dataModel, "graduateschool", degreeResult.getSchool(), "hbss_college");
        isAuditBaseData(dataModel, "education", degreeResult.getEducation(), "hbss_diploma");
        isAuditBaseData(dataModel, "degree", degreeResult.getDegree(), "hbss_degree");
    }

    private void setEducationOCRValue(final IDataModel dataModel, final EducationResult educationResult, final long educerttypeId) {
        // Writes to "number_1010" in this path, plus school system and admission and graduation
        // dates, which the degree path does not set.
        setOCRTextValue(dataModel, "number_" + educerttypeId, educationResult.getDiplomaId());
        setOCRTextValue(dataModel, "major", educationResult.getDiscipline());
        isAuditBaseData(dataModel, "graduateschool", educationResult.getSchool(), "hbss_college");
        isAuditBaseData(dataModel, "education", educationResult.getEducation(), "hbss_diploma");
        setOCRTextValue(dataModel, "schoolsystem", educationResult.getYears());
        setOCRDateValue(dataModel, "admissiondate", educationResult.getStartYear());
        setOCRDateValue(dataModel, "gradutiondate", educationResult.getEndYear());
    }


    private void setOCRTextValue(final IDataModel dataModel, final String toField, final String value) {
        if (isContainsField(dataModel, toField)) {
            // An empty OCR value never overwrites what the user already has in the field.
            if (HRStringUtils.isNotEmpty(value)) {
                dataModel.setValue(toField, value);
            }
        }
    }

    private void isAuditBaseData(final IDataModel dataModel, final String toField, final String name,
                                 final String formId) {
        if (isContainsField(dataModel, toField)) {
            if (HRStringUtils.isNotEmpty(name)) {
                // Looks up audited base data in formId by its name. When no match is found, the
                // field keeps its current value.
                DynamicObject dynamicObject =
                        BasedataHelper.getAuditBaseDataByName(formId, name);
                if (dynamicObject != null) {
                    dataModel.setValue(toField, dynamicObject);
                }
            }
        }
    }

    private void setOCRDateValue(final IDataModel dataModel, final String toField, final String value) {
        try {
            // 处理入学日期和毕业日期
            if (isContainsField(dataModel, toField)) {
                if (HRStringUtils.isNotEmpty(value)) {
                    // Example: "2015年9月" becomes "2015-9" after the loaded year marker is replaced
                    // with "-" and the month marker is removed. The month "9" is padded to "09",
                    // and "2015-09" is parsed as yyyy-MM.
                    String date = value.replace(ResManager.loadKDString("年",
                            "EducationExpEditPlugin_1", "hr-hspm-formplugin", new Object[0]), "-")
                            .replace(ResManager.loadKDString("月",
                                    "EducationExpEditPlugin_2", "hr-hspm-formplugin", new Object[0]), "");
                    // Text with no "-" after the replacements has no second part, so split[1]
                    // throws. A non-numeric month makes parseInt throw. Both are caught below and
                    // logged, and the field is left unset.
                    String[] split = date.split("-");
                    String month = split[1];
                    if (Integer.parseInt(month) <= 9) {
                        month = "0" + month;
                    }
                    String newDateStr = split[0] + "-" + month;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
                    Date newDate = null;
                    try {
                        // When parsing fails, newDate stays null and that null is still written to
                        // the field.
                        newDate = format.parse(newDateStr);
                    } catch (ParseException eve) {
                        LOGGER.error("setOCRDateValueException", eve);
                    }
                    dataModel.setValue(toField, newDate);
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException exp) {
            LOGGER.error("SetOCRDateValue===", exp);
        }
    }

    private boolean isContainsField(final IDataModel dataModel, final String field) {
        // Checks all fields of the data entity type, so fields the current form's entity does not
        // define are skipped.
        return dataModel.getDataEntityType().getAllFields().containsKey(field);
    }

}
