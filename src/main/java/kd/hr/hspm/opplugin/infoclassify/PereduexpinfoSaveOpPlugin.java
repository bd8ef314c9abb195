/*
 * After an education experience save, keeps its education certificates in step with the
 * certificate cards on the form. For every "operatetype_<certtype id>" property on the saved
 * entity, saveCert looks up this experience's certificate of that type. It deletes the certificate
 * on "0", or creates or updates it on "1" by copying each certificate field from the card field
 * named "<field>_<certtype id>".
 */
package kd.hr.hspm.opplugin.infoclassify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hspm.common.enums.PereduexpinfoFieldEnum;

/**
 * 教育经历保存：按证件卡片的操作类型（operatetype_证件类型id）保存或删除教育证件。
 * 卡片字段为 字段_证件类型id，保存到教育证件的同名字段；操作类型 1 为保存，0 为删除，未设置的卡片不处理。
 */
public class PereduexpinfoSaveOpPlugin extends AbstractOperationServicePlugIn {

    private static final String PREFIX_OPERATETYPE = "operatetype_";

    private final HRBaseServiceHelper certHelper = new HRBaseServiceHelper(PereduexpinfoFieldEnum.HRPI_PEREDUEXPCERT.getFormKey());

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject pereduexpinfo : e.getDataEntities()) {
            for (IDataEntityProperty property : pereduexpinfo.getDynamicObjectType().getProperties()) {
                if (property.getName().startsWith(PREFIX_OPERATETYPE)) {
                    // The suffix must be numeric; e.g. "operatetype_1001" gives certtype 1001,
                    // while a non-numeric suffix throws NumberFormatException.
                    long certtype = Long.parseLong(property.getName().substring(PREFIX_OPERATETYPE.length()));
                    saveCert(pereduexpinfo, certtype, pereduexpinfo.getString(property.getName()));
                }
            }
        }
    }

    private void saveCert(DynamicObject pereduexpinfo, long certtype, String operatetype) {
        // Certificates are matched on both the experience id and the certificate type id.
        QFilter filter = new QFilter("pereduexp.id", "=", pereduexpinfo.getPkValue()).and(new QFilter("certtype.id", "=", certtype));
        DynamicObject cert = certHelper.loadDynamicObject(filter);
        if ("0".equals(operatetype)) {
            if (cert != null) {
                certHelper.deleteOne(cert.getPkValue());
            }
            return;
        }
        // Any value other than "0" or "1", including null, leaves the certificate untouched.
        if (!"1".equals(operatetype)) {
            return;
        }
        if (cert == null) {
            // A new certificate is linked to the person, the experience and the type before the
            // copy loop, which can still overwrite these if the card carries fields such as
            // person_1001.
            cert = certHelper.generateEmptyDynamicObject();
            cert.set("person", pereduexpinfo.get("person"));
            cert.set("pereduexp", pereduexpinfo.getPkValue());
            cert.set("certtype", certtype);
        }
        for (IDataEntityProperty certField : cert.getDynamicObjectType().getProperties()) {
            // E.g. certificate field "name" with type 1001 reads card field "name_1001";
            // certificate fields with no matching card field keep their values.
            String cardField = certField.getName() + "_" + certtype;
            if (pereduexpinfo.getDynamicObjectType().getProperties().containsKey(cardField)) {
                cert.set(certField.getName(), pereduexpinfo.get(cardField));
            }
        }
        certHelper.updateOne(cert);
    }
}
