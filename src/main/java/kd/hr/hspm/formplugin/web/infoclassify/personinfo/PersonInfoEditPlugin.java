/*
 * Edit form plugin for a person's basic information. It loads the record through
 * IPersoninfoService in edit status and keeps age and service length in step with the birthday and
 * join date fields. afterBindData stores the avatar value in the page cache under headsculpture.
 * beforeDoOperation reads it back to decide whether a changed avatar must pass face detection, or
 * fills in a generated avatar when none is set. It then cancels the operation if the birthday or
 * service length fails its rule.
 */
package kd.hr.hspm.formplugin.web.infoclassify.personinfo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.service.ocr.HROcrValidateServiceHelper;
import kd.hr.hspm.business.domian.repository.infoclassify.PersoninfoRepository;
import kd.hr.hspm.business.domian.service.infoclassify.IPersoninfoService;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyEditPlugin;

/**
 * 基本信息表单插件
 */
public class PersonInfoEditPlugin extends InfoClassifyEditPlugin {

    private static final Log LOGGER = LogFactory.getLog(PersonInfoEditPlugin.class);
    private final IPersoninfoService personinfoService = IPersoninfoService.getInstance();

    @Override
    public void loadData(LoadDataEventArgs args) {
        super.loadData(args);
        BillView view = (BillView)this.getView();
        //编辑态时才加载数据
        if(view.getStatus() == OperationStatus.EDIT) {
            Long pkId = (Long) args.getPkId();
            DynamicObject personinfo = personinfoService.getPersoninfo(pkId);
            personinfo.set("id",pkId);
            args.setDataEntity(personinfo);
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String headsculptureVal = dataEntity.getString("headsculpture");
        // The stock placeholder path counts as no avatar and is cleared from the model. The page
        // cache still receives the value as loaded, and beforeDoOperation compares against it.
        if ("/images/pc/emotion/default_person_82_82.png".equals(headsculptureVal)){
            getModel().setValue("headsculpture",null);
        }
        this.getView().getPageCache().put("headsculpture",headsculptureVal);
        super.afterBindData(event);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if(HRStringUtils.equals(key,"birthday")){
            Date birthday = (Date) this.getModel().getValue("birthday");
            Date midnight = HspmDateUtils.getMidnight();
            // A birthday not strictly before HspmDateUtils.getMidnight(), even one equal to it,
            // shows an error and returns without touching age. Otherwise age is recomputed and
            // refreshed on screen.
            if (birthday != null && !birthday.before(midnight)) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("出生日期应早于当前日期。", "PercreMobEditPlugin_1",
                                        "hr-hspm-formplugin", new Object[0]));
                return;
            }
            //计算 年龄
            BigDecimal age = HspmDateUtils.dateDiff(birthday);
            this.getModel().setValue("age", age);
            this.getView().updateView("age");
        }else if ("beginservicedate".equals(key)){
            //如果修改了参加工作时间，同步修改计算工龄
            Date joinDate = (Date) this.getModel().getValue("beginservicedate");
            DynamicObject personDy = (DynamicObject) this.getModel().getValue("person");
            // Service length is the adjustworkage stored on the person's service length record
            // plus the year difference from the join date to now. With no record, it is the year
            // difference alone. For example, an adjustment of 1.5 and a difference of 3 give 4.5.
            DynamicObject perSerLenByPersonId = PersoninfoRepository.getInstance().getPerSerLenByPersonId(personDy.getLong("id"), "adjustworkage");
            if (perSerLenByPersonId != null) {
                BigDecimal adjustTime = perSerLenByPersonId.getBigDecimal("adjustworkage");
                BigDecimal serviceLen = adjustTime.add(BusinessUtils.calcYearsDiff(new Date(), joinDate));
                this.getModel().setValue("servicelen", serviceLen);
            }else {
                BigDecimal serviceLen = BusinessUtils.calcYearsDiff(new Date(), joinDate);
                this.getModel().setValue("servicelen", serviceLen);
            }

        }
    }


    /**
     * 根据姓名设置默认头像
     */
    private void setDefaultHeadPic(DynamicObject dataEntity) {

        // Leaves the entity unchanged when its type lacks headsculpture or name, when an avatar is
        // already set or when the name is empty. Otherwise it stores the image built by
        // BusinessUtils.createAvatar from the name.
        if (!dataEntity.getDataEntityType().getProperties().containsKey("headsculpture")) {
            return;
        }
        if (!dataEntity.getDataEntityType().getProperties().containsKey("name")) {
            return;
        }
        // 如果头像不为空直接返回
        if (HRStringUtils.isNotEmpty(dataEntity.getString("headsculpture"))) {
            return;
        }
        String name = dataEntity.getString("name");
        if (HRStringUtils.isEmpty(name)) {
            return;
        }
        String defaultImage = BusinessUtils.createAvatar(name);
        dataEntity.set("headsculpture", defaultImage);
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // Every operation on this form carries the option variable pageoperation with value 1, set
        // before any check runs.
        operate.getOption().setVariableValue("pageoperation", "1");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String headsculptureVal = dataEntity.getString("headsculpture");
        if(!HRStringUtils.isEmpty(headsculptureVal)){
            String errMsg = ResManager.loadKDString("人脸识别失败，无法修改头像。", "HeadDrawPlugin_0", "hr-hspm-formplugin",
                    new Object[0]);
            try {
                // 人脸识别
                String oldHeadPic = this.getView().getPageCache().get("headsculpture");
                // Detection runs only when three things hold: the avatar differs from the value
                // cached at binding, the OCR parameter is on and the license group check passes.
                // An unchanged avatar, or any avatar while OCR is off, is kept as is.
                if (!headsculptureVal.equals(oldHeadPic) && HpfsParamUtil.isOpenOcr() && HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
                    // 提示人脸识别中
                    this.getView().showLoading(new LocaleString(ResManager.loadKDString("OCR人脸识别中，请稍候。", "HeadDrawPlugin_6", "hr-hspm-formplugin", new Object[0])));
                    AlgoResultData algoResultData = IHspmOcrService.getInstance().detectFaceImage(headsculptureVal);
                    LOGGER.info("PersonInfoEditPlugin#beforeDoOperation algoResultData: {}", algoResultData);
                    // A null result, a non-zero error code or null data counts as failure. The
                    // avatar is cleared, the loading tip hidden and the operation cancelled.
                    if (algoResultData == null || algoResultData.getErrorCode() != 0 || algoResultData.getData() == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("人脸识别失败，无法修改头像。", "HeadDrawPlugin_0",
                                "hr-hspm-formplugin", new Object[0]));
                        this.getModel().setValue("headsculpture", null);
                        this.getView().hideLoading();
                        args.setCancel(true);
                        return;
                    } else {
                        Map data = (Map) algoResultData.getData();
                        // Exactly one face must be reported, so a face_number of 0 or 2 clears the
                        // avatar and cancels.
                        if (!"1".equals(data.get("face_number").toString())) {
                            this.getView().showErrorNotification(ResManager.loadKDString("图片必须包含单个人像。", "HeadDrawPlugin_1",
                                    "hr-hspm-formplugin", new Object[0]));
                            this.getModel().setValue("headsculpture", null);
                            this.getView().hideLoading();
                            args.setCancel(true);
                            return;
                        }
                        this.getView().hideLoading();
                    }
                }
            } catch (Exception e) {
                LOGGER.error(errMsg, e);
                this.getView().showErrorNotification(errMsg);
                this.getView().hideLoading();
                this.getModel().setValue("headsculpture", null);
                args.setCancel(true);
            }
        }else {
            setDefaultHeadPic(dataEntity);
        }
        Date birthday = (Date) this.getModel().getValue("birthday");
        Date midnight = HspmDateUtils.getMidnight();
        // Same birthday rule as in propertyChanged, but here it cancels the operation.
        if (birthday != null && !birthday.before(midnight)) {
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("出生日期应早于当前日期。", "PercreMobEditPlugin_1",
                                    "hr-hspm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        //计算 工龄
        Date joinDate = (Date) this.getModel().getValue("beginservicedate");
        DynamicObject personDy = (DynamicObject) this.getModel().getValue("person");
        DynamicObject perSerLenByPersonId = PersoninfoRepository.getInstance().getPerSerLenByPersonId(personDy.getLong("id"), "adjustworkage");
        // The sum is bounded only when a service length record exists. For example, an adjustment
        // of -3 and a year difference of 2 give -1, which cancels.
        if (perSerLenByPersonId != null) {
            BigDecimal adjustTime = perSerLenByPersonId.getBigDecimal("adjustworkage");
            BigDecimal serviceLen = adjustTime.add(BusinessUtils.calcYearsDiff(new Date(), joinDate));
            if (serviceLen.compareTo(BigDecimal.ZERO) < 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("社会工龄为非负数。", "PerserlenDrawPlugin_12",
                                "hr-hspm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        //计算 年龄
        BigDecimal age = HspmDateUtils.dateDiff(birthday);
        // Age is written last, after every check that can return early has passed.
        this.getModel().setValue("age", age);
    }
}
