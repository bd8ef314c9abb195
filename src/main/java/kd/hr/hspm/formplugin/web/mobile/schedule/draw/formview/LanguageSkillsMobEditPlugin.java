/*
 * Lets a mobile user add, view or edit a language skill in hrpi_languageskills, together with its
 * attachments and a language certificate. The id of the chosen language is kept in the page cache
 * under "language". beforeF7Select reads it to limit the certificate picker to that language. The
 * cache is filled when the form loads and again whenever the language changes. The certificate
 * field stays disabled while no language is set. Edit mode round-trips through a refresh with
 * cus_status set to cus_edit. Save adds or updates the record depending on pkid, calls
 * successAfterSave and closes the form.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;
import kd.hr.hspm.formplugin.web.mobile.absbase.AbstractMobileFormDrawEdit;

public class LanguageSkillsMobEditPlugin extends AbstractMobileFormDrawEdit implements BeforeF7SelectListener {
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        String status = (String)this.getView().getFormShowParameter().getCustomParam("cus_status");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if ("cus_edit".equals(status)) {
            getView().setStatus(OperationStatus.EDIT);
            // The edit branch and the view branch match except for the status. Both fill the
            // model, load the attachments under getAttachmentKey() and cache the language id.
            setValueFromDb(this.getView().getFormShowParameter(), "hrpi_languageskills", null);
            this.setAttachment("hrpi_languageskills", getAttachmentKey());
            // existProperty guards against a drawn form that has no language field.
            if (PropertyHelper.existProperty(dataEntity, "language")){
                DynamicObject language = dataEntity.getDynamicObject("language");
                if (language != null){
                    // The cached id is what beforeF7Select later parses into the languagetype
                    // filter.
                    this.getPageCache().put("language",language.getString("id"));
                }else {
                    this.getView().setEnable(false,"languagecert");
                }
            }
        }else if ("cus_addnew".equals(status)){
            getView().setStatus(OperationStatus.ADDNEW);
            // A new record has no language yet, so the certificate picker starts disabled. The
            // return also skips setDataChanged(false).
            this.getView().setEnable(false,"languagecert");
            return;
        } else {
            getView().setStatus(OperationStatus.VIEW);
            setValueFromDb(this.getView().getFormShowParameter(), "hrpi_languageskills", null);
            this.setAttachment("hrpi_languageskills", getAttachmentKey());
            if (PropertyHelper.existProperty(dataEntity, "language")){
                DynamicObject language = dataEntity.getDynamicObject("language");
                if (language != null){
                    this.getPageCache().put("language",language.getString("id"));
                }else {
                    this.getView().setEnable(false,"languagecert");
                }
            }
        }
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        if ("btn_edit".equals(source.getKey())) {
            getView().setStatus(OperationStatus.EDIT);
            // Storing cus_edit keeps edit mode across the refresh, because beforeBindData reads it
            // again.
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
            this.getView().invokeOperation("refresh");
        } else if ("btn_save".equals(source.getKey())) {
            String customParam = (String)this.getView().getFormShowParameter().getCustomParam("pkid");
            // A missing pkid is read as 0 and the record is added. Any other number updates the
            // record. Non-numeric text makes parseLong throw.
            Long pkid =Long.parseLong(customParam==null?"0":customParam);

            Map<String, Object> resultMap = null;

            if (pkid == null || pkid == 0L) {
                resultMap = addAttachData("0", "hrpi_languageskills", getView(), getModel().getDataEntity(), false);
            } else {
                resultMap = updateAttachData("hrpi_languageskills", getView(), false, null);
            }
            // successAfterSave gets the original pkid, including 0 for a new record, along with
            // the attachment key, and it runs before the form closes.
            this.successAfterSave(pkid,resultMap,this.getAttachmentKey(),"hrpi_languageskills");
            closeView(this.getView(), resultMap, this.getView().getParentView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        String fieldKey = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        Object newVal = changeData.getNewValue();
        if (newVal != null) {
            switch (fieldKey) {
                case "language":
                    DynamicObject dynamicObject = (DynamicObject)newVal;
                    // Picking a language makes a certificate selectable.
                    this.getView().setEnable(true, new String[]{"languagecert"});
                    if (this.isFieldExist("languagecert")) {
                        // The certificate is cleared because it was chosen for the previous
                        // language.
                        this.getModel().setValue("languagecert", "");
                    }
                    // Refreshes the cached id so the next certificate lookup filters by the new
                    // language.
                    this.getPageCache().put("language",dynamicObject.getString("id"));
                    break;
            }
        } else if (HRStringUtils.equals(fieldKey, "language")) {
            // Clearing the language disables the certificate field and empties it. The cached id
            // is not touched here.
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"languagecert"});
            if (this.isFieldExist("languagecert")) {
                this.getModel().setValue("languagecert", "");
            }
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit control = (BasedataEdit) this.getControl("languagecert");
        // The field is absent when the drawn form does not include it. In that case no listener is
        // added.
        if (control == null) {
            return;
        }
        control.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String languageIdStr = getPageCache().get("language");
        String proName = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.isNotEmpty(languageIdStr) && HRStringUtils.equals(proName, "languagecert")) {
            List<QFilter> qFilters = new ArrayList<>();
            // For example, a cached "1001" limits the picker to certificates whose languagetype is
            // 1001. With nothing cached, no filter is applied.
            QFilter typeQFilter = new QFilter("languagetype", QCP.equals, Long.parseLong(languageIdStr));
            qFilters.add(typeQFilter);
            beforeF7SelectEvent.setCustomQFilters(qFilters);
        }
    }

    public void remove(UploadEvent evt) {
        defaultRemoveAttachment(evt);
    }

    public void upload(UploadEvent evt) {
        defaultUploadAttachment(evt);
    }
}
