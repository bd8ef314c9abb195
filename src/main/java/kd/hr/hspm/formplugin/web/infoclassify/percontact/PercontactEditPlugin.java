/*
 * Checks, while the form is edited, that a personal contact record's phone and personal email are
 * unique. When either field changes, the new value and the record's person id are sent to the
 * uniqueness check, and a failed check is shown as an error notification.
 */
package kd.hr.hspm.formplugin.web.infoclassify.percontact;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hspm.business.util.UniquenessCheckUtil;
import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyEditPlugin;

/**
 * @Description 个人联系方式 InfoClass 编辑插件
 */
public class PercontactEditPlugin extends InfoClassifyEditPlugin {

    /**
     * 字段值改变时
     * @param args 参数
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        super.propertyChanged(args);
        final String key = args.getProperty().getName();
        // Both branches read the value back from the data entity rather than from the change set.
        if ("phone".equals(key)) {
            DynamicObject dy = getModel().getDataEntity();
            long personId = dy.getLong("person.id");
            String phone = dy.getString("phone");
            Tuple<Boolean, String> checkResult = UniquenessCheckUtil.checkPhone(personId, phone, true);
            // item1 is the pass flag and item2 the message. The entered value stays in the field;
            // the user only sees the notification.
            if (!checkResult.item1) {
                this.getView().showErrorNotification(checkResult.item2);
            }
        } else if ("peremail".equals(key)) {
            DynamicObject dy = getModel().getDataEntity();
            long personId = dy.getLong("person.id");
            String perEmail = dy.getString("peremail");
            Tuple<Boolean, String> checkResult = UniquenessCheckUtil.checkPerEmail(personId, perEmail, true);
            if (!checkResult.item1) {
                this.getView().showErrorNotification(checkResult.item2);
            }
        }
    }

}
