/*
 * Keeps a language skill record's language type and language certificate consistent while editing
 * and during import, and saves its attachments. Choosing a certificate copies its language type
 * into the form. Choosing a type limits the certificate picker to that type and clears a chosen
 * certificate that does not belong to it. On import, the certificate candidates for a row are
 * narrowed using the language name read from the same row. Attachments go through the service
 * keyed by the record's primary key.
 */
package kd.hr.hspm.formplugin.web.infoclassify.languageskills;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.service.infoclassify.ILanguageskillsService;
import kd.sdk.hr.hspm.business.helper.BasedataHelper;
import kd.hr.hspm.business.helper.ImportBasedataHelper;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;
import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyAttachmentEditPlugin;

/**
 * @Description 语言能力 InfoClass 编辑插件
 */
public class LanguageskillsEditPlugin extends InfoClassifyAttachmentEditPlugin {

    private final ILanguageskillsService languageskillsService =
            ILanguageskillsService.getInstance();

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        super.propertyChanged(args);
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final String key = args.getProperty().getName();
        final Object newValue = args.getChangeSet()[0].getNewValue();
        // 语言证明变更语言类型
        if (HRStringUtils.equals(key, "languagecert")) {
            // An empty certificate returns early, so clearing the certificate leaves the language
            // as it was.
            final DynamicObject languagecertDy = (DynamicObject) newValue;
            if (HRObjectUtils.isEmpty(languagecertDy)) {
                return;
            }
            // Copies the certificate's languagetype into language, then refreshes that field on
            // the view.
            dataEntity.set("language", languagecertDy.get("languagetype"));
            this.getView().updateView("language");
        }
        // 语言类型变更语言证明处理
        else if (HRStringUtils.equals(key, "language")) {
            final DynamicObject languagetypeDy = (DynamicObject) newValue;
            if (HRObjectUtils.isEmpty(languagetypeDy)) {
                return;
            }
            // An empty type returns before the filter is set, so the picker keeps its previous
            // filter.
            final long languagetypeId = languagetypeDy.getLong("id");
            final BasedataEdit languagecertEdit =
                    (BasedataEdit) this.getControl("languagecert");
            // Restricts the certificate picker to rows whose languagetype equals the chosen type
            // id.
            languagecertEdit.setQFilter(new QFilter("languagetype", "=", languagetypeId));
            this.getView().updateView("languagecert");
            final DynamicObject languagecertDy = dataEntity.getDynamicObject("languagecert");
            if (HRObjectUtils.isEmpty(languagecertDy)) {
                return;
            }
            final long languagecertId = languagecertDy.getLong("id");
            // Keys of this map are the ids of the certificates of the chosen type. A current
            // certificate found among them is kept, and any other is cleared below.
            final Map<Object, DynamicObject> languagecertDyMap =
                    BasedataHelper.getLanguagecertByLanguagetype(languagetypeId);
            if (languagecertDyMap.containsKey(languagecertId)) {
                return;
            }
            dataEntity.set("languagecert", null);
            this.getView().updateView("languagecert");
        }
    }

    @Override
    protected void doOperationWithAttachment(final List<Map<String, Object>> attachments, final Set<String> removeUidSet,
                                             final InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The primary key of the current record links the saved attachments to it.
        Long pkId = (Long) dataEntity.getPkValue();

        languageskillsService.saveAttachment(infoClassifyEntityKeyDTO.getSourceKey(), pkId, attachments, removeUidSet);
    }

    @Override
    public void queryImportBasedata(final QueryImportBasedataEventArgs args) {
        super.queryImportBasedata(args);
        // Each search result maps a base data entity to its candidate ids. The ids list is changed
        // in place, so the import uses the narrowed list.
        args.getSearchResult().forEach((item, ids) -> {
            final String entityId = item.getEntityNumber();
            // 导入 - 语言证明 单独处理
            if ("hbss_languagecert".contains(entityId)) {
                final RowMapper rowMapper = (RowMapper) args.getSource();
                // Reads the language column of the same import row. When it is missing, the return
                // skips only this entry and leaves its candidate ids untouched.
                final JSONObject languageJsonObject = (JSONObject) rowMapper.getValueFromSourceObj("language", true);
                if (languageJsonObject == null) {
                    return;
                }
                final String languageName = languageJsonObject.getString("name");
                // Filters the current candidate ids by the language name. The keys of the returned
                // map then replace the ids after a clear, cast to Long.
                final Map<Object, DynamicObject> idCol = ImportBasedataHelper
                        .queryLanguagecert(ids, languageName);
                ids.clear();
                ids.addAll(idCol.keySet().stream().map(id -> (Long) id)
                        .collect(Collectors.toList()));
            }
        });
    }
}
