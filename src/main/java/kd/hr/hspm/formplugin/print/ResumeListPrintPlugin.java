/*
 * Handles a custom list operation that opens the platform's print-template selector for the chosen
 * personnel files. Primary keys are collected from whichever kind of view hosts the plugin and
 * capped at 1000. The personnel-file entity is then queried and narrowed to files with business
 * status "1" and position type id 1010, one file per employee. If none remain a message is shown;
 * otherwise the kept ids and a summary text go as custom parameters to a modal bos_selecttemplate
 * form in print-preview mode.
 */
package kd.hr.hspm.formplugin.print;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;

/**
 * @Description 在职列表打印
 **/
public class ResumeListPrintPlugin extends QueryListPlugin {

    private static final Log LOGGER = LogFactory.getLog(ResumeListPrintPlugin.class);
    /**
     * Operation key that triggers the template selector; every other operation passes through
     * untouched.
     */
    private static final String KEY_SELECTTPLPRINT_EXT = "selecttplprintext";

    /**
     * Helper bound to the hspm_ermanfile entity, queried to filter the selected keys.
     */
    private static final HRBaseServiceHelper HSPM_ERMANFILE = new HRBaseServiceHelper("hspm_ermanfile");

    /**
     * Limit applied to the raw selection count before any filtering.
     */
    private static final int MAX_SELECT_COUNT = 1000;

    /**
     * Compared with the position type id read through KEY_EMPPOSREL_POSTID.
     */
    private static final long POST_FULLTIME = 1010L ;

    private static final String KEY_EMPPOSREL_POSTID = "empposrel.postype.id";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if (HRStringUtils.equals(KEY_SELECTTPLPRINT_EXT,opKey)){
            showSelectPrintForm();
        }
    }


    private void showSelectPrintForm(){
        List<Object> pkids = getPKIds();
        // Counts every selected key, so selecting 1001 rows fails even if fewer than 1000 would
        // pass the filter.
        if (pkids.size() > MAX_SELECT_COUNT) {
            getView().showMessage(
                    MessageFormat.format(
                            ResManager.loadKDString("打印失败，一次最多可选择的数据条数为：{0}。",
                                    "ResumeListPrintPlugin_4", "hr-hspm-formplugin",
                                    new Object[0]), Integer.valueOf(MAX_SELECT_COUNT)));
            return;
        }

        List<Long> ids = new ArrayList<>(pkids.size());
        Set<Long> filterEmployeeIds = new HashSet<>(pkids.size());
        DynamicObject[] dys = HSPM_ERMANFILE
                .query("employee.id,empposrel.postype,businessstatus", new QFilter[]{new QFilter("id", "in", pkids)});
        // A null or empty result leaves ids empty, which leads to the "no matching files" message
        // below.
        if (dys != null && dys.length > 0) {
            for (DynamicObject dy : dys) {
                long employeeId = dy.getLong("employee.id");
                // 只保留生效中的全职任职档案，每个员工一条
                if (employeeId != 0
                        && "1".equals(dy.getString("businessstatus"))
                        && POST_FULLTIME == dy.getLong(KEY_EMPPOSREL_POSTID)
                        && filterEmployeeIds.add(employeeId)) {
                    // Reached only after the employee id was newly added to the set, which is the
                    // last check, so an employee counts as seen only through a qualifying file; of
                    // two qualifying files for one employee, the first returned is kept.
                    ids.add(Long.valueOf(dy.getLong("id")));
                }
            }
        }

        if(CollectionUtils.isEmpty(ids)){
            getView().showMessage(
                    MessageFormat.format(
                            ResManager.loadKDString("打印失败：没有符合条件的人员档案。请选择生效中的全职任职档案进行打印。",
                                    "ResumeListPrintPlugin_5", "hr-hspm-formplugin",
                                    new Object[0]), Integer.valueOf(MAX_SELECT_COUNT)));
            return;
        }
        // {0} is the raw selection count and {1} the kept count; selecting 5 files of which 3
        // qualify gives 5 and 3.
        String text = MessageFormat.format(
                ResManager.loadKDString("将打印生效中的全职任职档案（共选择：{0}，将打印{1}）。",
                        "ResumeListPrintPlugin_6", "hr-hspm-formplugin",
                        new Object[0]), pkids.size(),ids.size());

        // Resolves the list's bill form to its form metadata and uses the number of the entity it
        // is bound to as the template form id.
        String formId = ((IListView) this.getView()).getBillFormId();
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata fm = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        String oriFormId = MetadataDao.getNumberById(fm.getEntityId());
        formId = oriFormId;
        // Mobile views replace that id with the entity type id from their form config.
        if (this.getView() instanceof IMobileView) {
            FormConfig fc = ((IMobileView) this.getView()).getFormShowParameter().getFormConfig();
            formId = fc.getEntityTypeId();
        }
        // The template picker receives only the filtered ids, not the raw selection, plus the
        // summary text.
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bos_selecttemplate");
        param.setCustomParam("formid", formId);
        param.setCustomParam("pkids", ids);
        param.setCustomParam("type", "printpreview");
        param.setCustomParam("showalltpl",Boolean.TRUE);
        param.setCustomParam("text",text);
        this.getView().showForm(param);
    }

    /**
     * Returns selected keys in selection order without duplicates; it is empty for report views,
     * mobile list views and single-record views whose key is unset.
     */
    private List<Object> getPKIds() {
        List<Object> pkids = new ArrayList<>();
        if (this.getView() instanceof IMobileView) {
            if (!(this.getView() instanceof IMobileListView)) {
                DynamicObject obj = ((IMobileView) this.getView()).getModel().getDataEntity();
                Object pkValue = ((IMobileView) this.getView()).getModel().getDataEntityType().getPrimaryKey().getValue(obj);
                String defaultPk = "0";
                // A key whose string form is "0" is not added.
                if (pkValue != null && !defaultPk.equals(String.valueOf(pkValue))) {
                    pkids.add(pkValue);
                }
            }
        } else if (this.getView() instanceof IListView) {
            ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
            if (!listSelectedRowCollection.isEmpty()) {
                Iterator iterator = listSelectedRowCollection.iterator();
                while (iterator.hasNext()) {
                    ListSelectedRow listSelectedRowValue = (ListSelectedRow) iterator.next();
                    Object pkv = listSelectedRowValue.getPrimaryKeyValue();
                    // List lookup keeps the first occurrence of a key that appears twice in the
                    // selection.
                    if (!pkids.contains(pkv)) {
                        pkids.add(pkv);
                    }
                }
            }
        } else if (!(this.getView() instanceof IReportView)) {
            Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
            PKFieldProp pkProp = (PKFieldProp)this.getView().getModel().getDataEntityType().getPrimaryKey();
            // The key is added only when the primary key field's value comparator returns false
            // for it.
            if (!pkProp.getValueComparator().compareValue(pkValue)) {
                pkids.add(pkValue);
            }
        }
        return  pkids;
    }
}
