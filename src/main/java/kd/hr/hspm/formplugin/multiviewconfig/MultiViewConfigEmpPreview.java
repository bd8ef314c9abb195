/*
 * After data binding, points the qrcodeap control at the mobile home page built from the client
 * context path. When the form was opened with a cnfid custom parameter, it is appended as cnfId,
 * for example the base URL plus &cnfId=100 for cnfid 100.
 */
package kd.hr.hspm.formplugin.multiviewconfig;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.QRCode;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class MultiViewConfigEmpPreview extends HRDynamicFormBasePlugin {
    private static final String QR_CODE_AP = "qrcodeap";
    private static final String MOBILE_HOME_URL = "mobile.html?form=hspm_moberhome";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 生成移动端预览二维码
        QRCode qrCodeAp = this.getView().getControl(QR_CODE_AP);
        // Forms without the QR control skip URL building entirely.
        if (qrCodeAp != null) {
            String url = RequestContext.get().getClientFullContextPath() + MOBILE_HOME_URL;
            Object cnfId = getView().getFormShowParameter().getCustomParams().get("cnfid");
            if (cnfId != null) {
                url = url + "&cnfId=" + cnfId.toString();
            }
            qrCodeAp.setUrl(url);
        }
    }
}
