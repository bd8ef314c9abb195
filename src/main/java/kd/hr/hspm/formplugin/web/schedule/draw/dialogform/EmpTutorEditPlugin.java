/*
 * Backs a dialog form for an hrpi_emptutor record that names a tutor person. Opening in edit or
 * view status loads the stored record, its attachments and the tutor's company, admin org and
 * position text; changing the tutor refreshes that text. The tutor picker hides the ids passed in
 * the tutors custom parameter. Before btnsave runs, an HR service checks the tutor's employment
 * status and cancels the click if the tutor is not on board; otherwise the inherited
 * commonSaveClickEvent handles the save on click.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.edit.PersonEdit;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hspm.formplugin.web.schedule.service.BusinessService;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractFormDrawEdit;

public class EmpTutorEditPlugin extends AbstractFormDrawEdit {
    /**
     * 日志记录器
     */
    private static final Log LOGGER = LogFactory.getLog(EmpSupRelEditPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("btnsave");
        // The tutor control is cast to PersonEdit so this plugin receives beforeF7Select for it.
        PersonEdit tutorEdit = this.getControl("tutor");
        tutorEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (OperationStatus.EDIT.equals(formShowParameter.getStatus())
                || OperationStatus.VIEW.equals(formShowParameter.getStatus())) {
            setValueFromDb(formShowParameter, "hrpi_emptutor",null);
            // Attachments use the form id and key from getPageMappingFormId and getAttachmentKey
            // rather than fixed strings.
            setAttachment(getPageMappingFormId(), getAttachmentKey());
            // 任职公司、岗位、部门设置值
            setMainInfo();
        }
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        // This runs on any tutor change, including clearing the field. setMainInfo returns early
        // when there is no tutor, so the previous text stays in place.
        if ("tutor".equals(name)) {
            // 任职公司、岗位、部门设置值
            setMainInfo();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("tutor".equals(name)) {
            // tutors is handled only when it is a list of ids; any other value, or an empty list,
            // leaves the picker unfiltered.
            Object tutorObj = formShowParameter.getCustomParam("tutors");
            if (tutorObj instanceof List) {
                List<Long> tutorList = (List<Long>) tutorObj;
                if (CollectionUtils.isEmpty(tutorList)) {
                    return;
                }

                // A not-in filter on id is added to the list's existing filters; for example,
                // tutors [11, 12] hides those two people.
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter().getShowParameter();
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                // 排除传入的导师id
                qFilters.add(new QFilter("id", "not in", tutorList));
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // beforeClick runs before click, so cancelling here stops commonSaveClickEvent from
        // saving.
        if ("btnsave".equals(key)) {
            // 校验导师是否离职
            DynamicObject personDy = (DynamicObject) this.getModelVal("tutor");
            // With no tutor chosen, no status check runs and the save proceeds.
            if (personDy == null) {
                return;
            }
            long personId = personDy.getLong("id");

            // The service takes a list of ids with the type person and returns a map from id to an
            // on-board flag. A false flag for this id shows an error and cancels the click.
            Map<Long,Boolean> checkMap = (Map<Long, Boolean>) HRMServiceHelper.invokeHRMPService("hrpi","IHRPIEmployeeService","checkEmployeeStatus",new Object[]{Collections.singletonList(personId),"person"});
            Boolean onBrd = checkMap.get(personId);
            if (!onBrd) {
                String tip = ResManager.loadKDString("导师已离职，请修改导师信息。", "EmpTutorEditPlugin_0", "hr-hspm-formplugin");
                this.getView().showErrorNotification(tip);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        commonSaveClickEvent(evt);
    }

    /**
     * 任职公司、岗位、部门设置值
     */
    private void setMainInfo(){
        DynamicObject personDy = (DynamicObject) this.getModelVal("tutor");
        if(personDy == null){
            return;
        }

        long personId = personDy.getLong("id");
        // Main info is keyed by the person id as a string, so the long id is converted for the
        // lookup.
        Map<String, Map<String, Object>> mainDyMap = BusinessService.getInstance().queryMainInfo(Collections.singletonList(personId));
        Map<String, Object> mainEmpPosMap = mainDyMap.get(String.valueOf(personId));

        // If no main info is found, a warning is logged and the text fields are left unchanged.
        if(HRMapUtils.isEmpty(mainEmpPosMap)){
            LOGGER.warn("getPersonInfoFilterEmpty");
            return;
        }else {
            // apositiontype chooses the position text: 1 takes position, 2 takes job and 0 takes
            // stdposition; any other value leaves it empty.
            String postType = (String) mainEmpPosMap.get("apositiontype");
            String postText = "";
            if ("1".equals(postType)) {
                postText = (String) mainEmpPosMap.get("position");
            } else if ("2".equals(postType)) {
                postText = (String) mainEmpPosMap.get("job");
            } else if ("0".equals(postType)) {
                postText = (String) mainEmpPosMap.get("stdposition");
            }

            // Each text field is written only if the form has it, so layouts that lack one of them
            // still work.
            if (isFieldExist("companytext")) {
                this.setModelVal("companytext", mainEmpPosMap.get("company"));
            }
            if (isFieldExist("adminorgtext")) {
                this.setModelVal("adminorgtext", mainEmpPosMap.get("adminorg"));
            }
            if (isFieldExist("positiontext")) {
                this.setModelVal("positiontext", postText);
            }
        }
    }
}
