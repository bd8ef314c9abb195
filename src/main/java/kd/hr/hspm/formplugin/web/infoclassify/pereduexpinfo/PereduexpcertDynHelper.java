/*
 * Builds the dynamic certificate section of the education-experience form, in two stages. First,
 * every certificate type returned by the service becomes a PereduexpcertDynDto, which holds that
 * type's ordered list of DrawFormFieldDto field descriptions. Second, loadMetas turns those DTOs
 * into a tree of flex panels, fieldsets and field controls. Fixed fields take their lengths from
 * the certificate entity's metadata. Extension fields are either found in runtime metadata or
 * cloned from a list the caller supplies. Each key built here gets a "_"+certtype suffix, so one
 * field can appear on every card. getAllFields and parsePereduexpcertDynDtoList rebuild the DTOs
 * from JSON maps, so a serialized list can be drawn again.
 */
package kd.hr.hspm.formplugin.web.infoclassify.pereduexpinfo;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFieldAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.service.infoclassify.IPereduexpinfoService;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.dto.PereduexpcertDynDto;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.enums.PereduexpinfoFieldEnum;
import kd.hr.hspm.formplugin.web.schedule.service.ApControlService;

/**
 * Holds no state besides the service handle, and the field-description builders are static.
 * Callers build the DTO list first, with buildPereduexpcertDynList or the JSON parsers, and then
 * pass it to loadMetas.
 */
public class PereduexpcertDynHelper {

    /**
     * Logs a DTO that fails to clone and an extension property whose type has no matching builder.
     */
    private static final Log LOGGER = LogFactory.getLog(PereduexpcertDynHelper.class);

    /**
     * Key and name of the root flex panel that loadMetas returns; every certificate card is added
     * under it in list order.
     */
    public static final String CONTAINER_FLEX = "flexpanel_pereduexpcertdy";
    /**
     * The head-area prefixes from here down are each joined to a certtype to form unique control
     * keys per card, e.g. PREFIX_ADVCONAP with certtype 1010 gives "advconap_1010".
     */
    public static final String PREFIX_ADVCONAP = "advconap_";
    public static final String PREFIX_FLEXPANELHEAD = "flexpanelhead_";
    public static final String PREFIX_FLEXPANELTITLE = "flexpaneltitle_";
    public static final String PREFIX_TITLELABLE = "titlelable_";
    public static final String PREFIX_FLEXPANELLINK = "flexpanellink_";
    public static final String PREFIX_DELETECERT = "deletecert_";

    /**
     * The field-area prefixes work the same way; the six field prefixes from PREFIX_ATTACHMENT
     * down become DrawFormFieldDto keys, e.g. "number_1020", and formatPereduexpcertFieldAp
     * matches fields by PREFIX_OPERATETYPE to hide them.
     */
    public static final String PREFIX_FLEXPANELFIELD = "flexpanelfield_";
    public static final String PREFIX_FS_CERTINFO = "fs_certinfo_";
    public static final String PREFIX_ATTACHMENT = "attachment_";
    public static final String PREFIX_NUMBER = "number_";
    public static final String PREFIX_AUTHCERTNUMBER = "authcertnumber_";
    public static final String PREFIX_ISAUTHENTICATED = "isauthenticated_";
    public static final String PREFIX_DESCRIPTION = "description_";
    public static final String PREFIX_OPERATETYPE = "operatetype_";
    /**
     * Allowed file extensions, set on every attachment field when the field controls are drawn.
     */
    public static final String ATTACHMENT_EXTENDNAME = ".jpg,.png,.jpeg,.pdf";

    /**
     * Used by both buildPereduexpcertDynList overloads to fetch all certificate types with no
     * filter.
     */
    public final IPereduexpinfoService pereduexpinfoService = IPereduexpinfoService.getInstance();

    public static final HRBaseServiceHelper BD_ATTACHMENT_HELPER =
        new HRBaseServiceHelper("bd_attachment");

    /**
     * Flattens the field lists of all certificate DTOs into one list, in DTO order and then field
     * order. A null or empty input gives a new empty list rather than null.
     */
    public List<DrawFormFieldDto> getAllFieldsByDrawFormFieldDto(List<PereduexpcertDynDto> pereduexpcertDynDtos) {
        if (CollectionUtils.isEmpty(pereduexpcertDynDtos)) {
            return new ArrayList<>();
        }
        return pereduexpcertDynDtos.stream().map(PereduexpcertDynDto::getCertFieldList)
            .flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * 把json字符串结构解析成 List<DrawFormFieldDto> 结构
     * @param allFields
     * @return
     */
    public List<DrawFormFieldDto> getAllFields(String allFields) {
        // A null or empty string short-circuits to an empty list, so the JSON parser is never
        // called with nothing to read.
        if (HRStringUtils.isEmpty(allFields)) {
            return new ArrayList<>();
        }
        // The parsed elements are used as raw maps; the cast to List<Map<String, Object>> is
        // unchecked, and a malformed element only fails later, when getAllFields casts its values.
        List<Map<String, Object>> listMap = SerializationUtils.fromJsonString(allFields, List.class);
        return getAllFields(listMap);
    }

    /**
     * 把 Map结构 解析成 List<DrawFormFieldDto> 结构
     * @param fieldMap 这里包含很多层次, 比如这个 Map<String, Object> 的成员对象可能是对象 List<Map<String, Object>>
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<DrawFormFieldDto> getAllFields(List<Map<String, Object>> fieldMap) {
        // Each map becomes one DrawFormFieldDto, read key by key with a cast to the type each
        // setter takes. A missing key sets that property to null. The nested comboItemList is
        // converted by parseComboItem, so combo fields survive a JSON round trip.
        return fieldMap.stream()
            .map(map -> new DrawFormFieldDto()
                .setField((String) map.get("field"))
                .setName((String) map.get("name"))
                .setMustInput((Boolean) map.get("mustInput"))
                .setLock((String) map.get("lock"))
                .setClassSimpleName((String) map.get("classSimpleName"))
                .setMaxSize((String) map.get("maxSize"))
                .setMaxCount((Integer) map.get("maxCount"))
                .setBaseEntityId((String) map.get("baseEntityId"))
                .setMinSize((String) map.get("minSize"))
                .setScale((Integer) map.get("scale"))
                .setPrecision((Integer) map.get("precision"))
                .setComboItemList(parseComboItem((List<Map<String, Object>>) map.get("comboItemList")))
            )
            .collect(Collectors.toList());
    }

    /**
     * Rebuilds ComboItem objects from their serialized form: seq, a caption map turned back into a
     * LocaleString, and the raw value.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<ComboItem> parseComboItem(List<Map<String, Object>> comboItemList) {
        // Returns null, not an empty list, when there are no items, so a non-combo field read from
        // JSON keeps a null comboItemList.
        if (CollectionUtils.isEmpty(comboItemList)) {
            return null;
        }
        // Items keep the order of the input list; each seq is taken from the map as an Integer,
        // not renumbered here.
        return comboItemList.stream()
            .map(map ->
                new ComboItem((Integer)map.get("seq"), LocaleString.fromMap((Map) map.get("caption")), map.get("value")))
            .collect(Collectors.toList());
    }

    /**
     * 把传过来的参数转成 List<PereduexpcertDynDto>, 因为前台传的是个字符串, 后台实际是对象
     * @param pereduexpcertDynMapList
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<PereduexpcertDynDto> parsePereduexpcertDynDtoList(List<Map<String, Object>> pereduexpcertDynMapList) {
        // certtype goes through String.valueOf before Long.parseLong, so it is accepted whether
        // JSON produced an Integer, a Long or a string, e.g. 1010 → "1010" → 1010L. A missing
        // certtype becomes "null" and parseLong throws NumberFormatException.
        return pereduexpcertDynMapList.stream()
            .map(map -> new PereduexpcertDynDto(Long.parseLong(String.valueOf(map.get("certtype"))),
                (String) map.get("name"), getAllFields((List<Map<String, Object>>) map.get("certFieldList"))))
            .collect(Collectors.toList());
    }

    /**
     * 构建证书动态单据体列表, 构建学历证书也是. 这个方法是针对已添加的证书使用的, 数据库扩展字段使用的就是当前证书类型对应的学历证书的扩展字段
     * 1) 每个证书类型封装为这样的数据对象: PereduexpcertDynDto 分别是证书类型id, 证书名, 证书动态字段列表(当前证书类型对应的学历证书类型id的扩展字段),
     *   其中证书动态字段列表, originalCertFieldList 是已经添加的证书的字段列表
     * 目标结果 List<PereduexpcertDynDto>
     * 2) 构建毕业证书
     * 3) 构建学位证书
     * 4) 构建国外证书
     * 5) 构建学位注册验证码
     * 6) 构建学位记录证书
     * 7) 构建其他证书
     * @param originalCertFieldList 要保存的学历证书明细列表字段信息
     * @return List<PereduexpcertDynDto>
     */
    public List<PereduexpcertDynDto> buildPereduexpcertDynList(List<DrawFormFieldDto> originalCertFieldList) {
        // Variant for editing existing certificates: each create* overload below also receives the
        // extension-field list and merges it into the card. originalCertFieldList must not be
        // null, because every create* overload calls size() on it; an empty list is allowed and
        // makes getEduCertExtHelper find extension fields in metadata instead.
        DynamicObject[] pereduexpcertDyArr = pereduexpinfoService.queryAllCerttypeNoFilter();
        // No certificate types means no cards; an empty list keeps loadMetas from drawing
        // anything.
        if (pereduexpcertDyArr == null || pereduexpcertDyArr.length == 0) {
            return new ArrayList<>();
        }
        // 毕业证书实体类型
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(PereduexpinfoFieldEnum.HRPI_PEREDUEXPCERT.getFormKey());
        // Output keeps the order of the query result, one DTO per certificate type.
        List<PereduexpcertDynDto> pereduexpcertDynList = new ArrayList<>();
        // The type id picks the builder. Ids 1010 to 1050 have dedicated field sets, and any other
        // id falls to createOther, so a newly added certificate type still gets a card.
        for (DynamicObject pereduexpcertDy : pereduexpcertDyArr) {
            long pkId = pereduexpcertDy.getLong("id");
            if (pkId == 1010L) { // 毕业证书
                pereduexpcertDynList.add(createGraduate(pereduexpcertDy, dataEntityType, originalCertFieldList));
            } else if (pkId == 1020L) { // 学位证书
                pereduexpcertDynList.add(createDegree(pereduexpcertDy, dataEntityType, originalCertFieldList));
            } else if (pkId == 1030L) { // 国外学历证书
                pereduexpcertDynList.add(createForeign(pereduexpcertDy, dataEntityType, originalCertFieldList));
            } else if (pkId == 1040L) { // 学位注册验证码,对应网页证书 在线验证码
                pereduexpcertDynList.add(createDegreeReg(pereduexpcertDy, dataEntityType, originalCertFieldList));
            } else if (pkId == 1050L) { // 学历记录证书
                pereduexpcertDynList.add(createDegreeRecord(pereduexpcertDy, dataEntityType, originalCertFieldList));
            } else { // 其他
                // Other types get attachment, generic number, description, extension fields and
                // the hidden operation type.
                PereduexpcertDynDto otherCertDto = createOther(pereduexpcertDy, dataEntityType, originalCertFieldList);
                pereduexpcertDynList.add(otherCertDto);
            }
        }
        return pereduexpcertDynList;
    }


    /**
     * 要复制一份, 因为这个列表对象里面存放了很多证书实体的扩展字段, 不能破坏最初的数据
     * @param originalCertFieldList
     * @return
     */
    private List<DrawFormFieldDto> getCopyOriginalCertFieldList(List<DrawFormFieldDto> originalCertFieldList) {
        // getEduCertExtHelper rewrites the key of each non-standard DTO it receives. Each
        // certificate type is therefore given clones, not the caller's objects. Handing over the
        // originals would suffix them on the first type and suffix them again on the next, e.g.
        // "f_x_1010_1020".
        List<DrawFormFieldDto> copyOriginalCertFieldList = Lists.newArrayListWithExpectedSize(originalCertFieldList.size());
        for (DrawFormFieldDto originalCertField : originalCertFieldList) {
            // A DTO whose clone throws is logged and left out of the copy, so the returned list
            // can be shorter than the input.
            try {
                DrawFormFieldDto copyDrawFormFieldDto = originalCertField.clone();
                copyOriginalCertFieldList.add(copyDrawFormFieldDto);
            } catch (CloneNotSupportedException e){
                LOGGER.error("PereduexpcertDynHelper#addExtFieldDto error", e);
            }
        }
        return copyOriginalCertFieldList;
    }



    /**
     * 构建证书动态单据体列表, 构建学历证书也是
     * 1） 每个证书类型封装为这样的数据对象: PereduexpcertDynDto 分别是证书类型id, 证书名, 证书动态字段列表(当前证书类型对应的学历证书类型id的扩展字段)
     * 2) 构建毕业证书
     * 3) 构建学位证书
     * 4) 构建国外证书
     * 5) 构建学位注册验证码
     * 6) 构建学位记录证书
     * 7) 构建其他证书
     * @return List<PereduexpcertDynDto>
     */
    public List<PereduexpcertDynDto> buildPereduexpcertDynList() {
        // Variant that builds only the fixed fields for each type. Its create* overloads never
        // call getEduCertExtHelper, so these cards carry no extension fields.
        DynamicObject[] pereduexpcertDyArr = pereduexpinfoService.queryAllCerttypeNoFilter();
        // Same empty-result rule as the overload above.
        if (pereduexpcertDyArr == null || pereduexpcertDyArr.length == 0) {
            return new ArrayList<>();
        }
        // 毕业证书实体类型
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(PereduexpinfoFieldEnum.HRPI_PEREDUEXPCERT.getFormKey());
        List<PereduexpcertDynDto> pereduexpcertDynList = new ArrayList<>();
        for (DynamicObject pereduexpcertDy : pereduexpcertDyArr) {
            long pkId = pereduexpcertDy.getLong("id");
            // Same id dispatch as the other overload; ids not listed fall to createOther.
            if (pkId == 1010L) { // 毕业证书
                pereduexpcertDynList.add(createGraduate(pereduexpcertDy, dataEntityType));
            } else if (pkId == 1020L) { // 学位证书
                pereduexpcertDynList.add(createDegree(pereduexpcertDy, dataEntityType));
            } else if (pkId == 1030L) { // 国外学历证书
                pereduexpcertDynList.add(createForeign(pereduexpcertDy, dataEntityType));
            } else if (pkId == 1040L) { // 学位注册验证码,对应网页证书 在线验证码
                pereduexpcertDynList.add(createDegreeReg(pereduexpcertDy, dataEntityType));
            } else if (pkId == 1050L) { // 学历记录证书
                pereduexpcertDynList.add(createDegreeRecord(pereduexpcertDy, dataEntityType));
            } else { // 其他
                PereduexpcertDynDto otherCertDto = createOther(pereduexpcertDy, dataEntityType);
                pereduexpcertDynList.add(otherCertDto);
            }
        }
        return pereduexpcertDynList;
    }


    /**
     * 毕业证书
     * @param pereduexpcertDy 指定证书类型信息, 证书id, 证书名
     * @param dataEntityType 证书实体类型
     * @return PereduexpcertDynDto
     */
    private PereduexpcertDynDto createGraduate(DynamicObject pereduexpcertDy, MainEntityType dataEntityType) {
        // The id read here is the suffix for every field key on this card, e.g. "attachment_1010".
        long certtype = pereduexpcertDy.getLong("id");
        // Field order is display order: attachment, number, authentication flag, authentication
        // number, description, then the operation-type field last.
        return new PereduexpcertDynDto(certtype, pereduexpcertDy.getString("name"), Lists.newArrayList(
            createAttachment(PREFIX_ATTACHMENT + certtype),
            createNumber(PREFIX_NUMBER + certtype,
                ResManager.loadKDString("毕业证书编号", "PereduexpcertDynHelper_2", "hr-hspm-formplugin"), dataEntityType),
            createIsauthenticated(PREFIX_ISAUTHENTICATED + certtype),
            createAuthcertnumber(PREFIX_AUTHCERTNUMBER + certtype, dataEntityType),
            createDescription(PREFIX_DESCRIPTION + certtype, dataEntityType),
            createOperatetype(PREFIX_OPERATETYPE + certtype)));
    }

    /**
     * 毕业证书
     * @param pereduexpcertDy 指定证书类型信息, 证书id, 证书名
     * @param dataEntityType 证书实体类型
     * @param originalCertFieldList 动态扩展字段
     * @return PereduexpcertDynDto
     */
    private PereduexpcertDynDto createGraduate(DynamicObject pereduexpcertDy, MainEntityType dataEntityType,
        List<DrawFormFieldDto> originalCertFieldList) {
        // Fixed fields are added first, so extension fields always follow them on the card.
        long certtype = pereduexpcertDy.getLong("id");
        // 作用是先把非扩展字段添加到集合
        List<DrawFormFieldDto> needDrawFieldDtoList = Lists.newArrayListWithExpectedSize(originalCertFieldList.size());
        // 附件
        needDrawFieldDtoList.add(createAttachment(PREFIX_ATTACHMENT + certtype));
        // 证书编号
        needDrawFieldDtoList.add(createNumber(PREFIX_NUMBER + certtype,
            ResManager.loadKDString("毕业证书编号", "PereduexpcertDynHelper_2", "hr-hspm-formplugin"), dataEntityType));
        // 是否认证证书
        needDrawFieldDtoList.add(createIsauthenticated(PREFIX_ISAUTHENTICATED + certtype));
        // 证书认证号
        needDrawFieldDtoList.add(createAuthcertnumber(PREFIX_AUTHCERTNUMBER + certtype, dataEntityType));
        // 证书描述
        needDrawFieldDtoList.add(createDescription(PREFIX_DESCRIPTION + certtype, dataEntityType));
        // The copy is taken per type, so this card's suffixing does not touch the list shared by
        // the other types.
        List<DrawFormFieldDto> copyOriginalCertFieldList = getCopyOriginalCertFieldList(originalCertFieldList);
        // 动态证书字段, 这里主要是指动态扩展的字段
        List<DrawFormFieldDto> resultNeedDrawFieldDtoList =
            getEduCertExtHelper(dataEntityType, copyOriginalCertFieldList, certtype, needDrawFieldDtoList);
        // 操作类型 隐藏
        resultNeedDrawFieldDtoList.add(createOperatetype(PREFIX_OPERATETYPE + certtype));
        // The operation-type field is appended after getEduCertExtHelper returns, so it stays the
        // last field whichever extension fields were added.
        return new PereduexpcertDynDto(certtype, pereduexpcertDy.getString("name"), resultNeedDrawFieldDtoList);
    }

    /**
     * 学位证书
     * @param pereduexpcertDy 指定证书类型信息, 证书id, 证书名
     * @param dataEntityType 证书实体类型
     * @return PereduexpcertDynDto
     */
    private PereduexpcertDynDto createDegree(DynamicObject pereduexpcertDy, MainEntityType dataEntityType) {
        // Same layout as the graduate card; only the number field's label differs.
        long certtype = pereduexpcertDy.getLong("id");
        return new PereduexpcertDynDto(certtype, pereduexpcertDy.getString("name"), Lists.newArrayList(
            createAttachment(PREFIX_ATTACHMENT + certtype),
            createNumber(PREFIX_NUMBER + certtype,
                ResManager.loadKDString("学位证书编号", "PereduexpcertDynHelper_3", "hr-hspm-formplugin"), dataEntityType),
            createIsauthenticated(PREFIX_ISAUTHENTICATED + certtype),
            createAuthcertnumber(PREFIX_AUTHCERTNUMBER + certtype, dataEntityType),
            createDescription(PREFIX_DESCRIPTION + certtype, dataEntityType),
            createOperatetype(PREFIX_OPERATETYPE + certtype)));
    }

    /**
     * 学位证书
     * @param pereduexpcertDy 指定证书类型信息, 证书id, 证书名
     * @param dataEntityType 证书实体类型
     * @param originalCertFieldList 动态扩展字段
     * @return PereduexpcertDynDto
     */
    private PereduexpcertDynDto createDegree(DynamicObject pereduexpcertDy, MainEntityType dataEntityType,
        List<DrawFormFieldDto> originalCertFieldList) {
        // Mirrors the graduate builder with the degree number label; the ordering rules there
        // apply here too.
        long certtype = pereduexpcertDy.getLong("id");
        // 作用是先把非扩展字段添加到集合
        List<DrawFormFieldDto> needDrawFieldDtoList = Lists.newArrayListWithExpectedSize(originalCertFieldList.size());
        // 附件
        needDrawFieldDtoList.add(createAttachment(PREFIX_ATTACHMENT + certtype));
        // 证书编号
        needDrawFieldDtoList.add(createNumber(PREFIX_NUMBER + certtype,
            ResManager.loadKDString("学位证书编号", "PereduexpcertDynHelper_3", "hr-hspm-formplugin"), dataEntityType));
        // 是否认证证书
        needDrawFieldDtoList.add(createIsauthenticated(PREFIX_ISAUTHENTICATED + certtype));
        // 证书认证号
        needDrawFieldDtoList.add(createAuthcertnumber(PREFIX_AUTHCERTNUMBER + certtype, dataEntityType));
        // 证书描述
        needDrawFieldDtoList.add(createDescription(PREFIX_DESCRIPTION + certtype, dataEntityType));
        // Per-type clone, for the same reason as in the graduate builder.
        List<DrawFormFieldDto> copyOriginalCertFieldList = getCopyOriginalCertFieldList(originalCertFieldList);
        // 动态证书字段
        List<DrawFormFieldDto> resultNeedDrawFieldDtoList =
            getEduCertExtHelper(dataEntityType, copyOriginalCertFieldList, certtype, needDrawFieldDtoList);
        // 操作类型 隐藏
        resultNeedDrawFieldDtoList.add(createOperatetype(PREFIX_OPERATETYPE + certtype));
        return new PereduexpcertDynDto(certtype, pereduexpcertDy.getString("name"), resultNeedDrawFieldDtoList);
    }

    /**
     * 国外学历证书
     * @param pereduexpcertDy 指定证书类型信息, 证书id, 证书名
     * @param dataEntityType 证书实体类型
     * @return PereduexpcertDynDto
     */
    private PereduexpcertDynDto createForeign(DynamicObject pereduexpcertDy, MainEntityType dataEntityType) {
        // Foreign certificates have no number and no authentication flag field: only attachment,
        // authentication number, description and operation type.
        long certtype = pereduexpcertDy.getLong("id");
        // Four fixed fields, in the order they are drawn.
        return new PereduexpcertDynDto(certtype, pereduexpcertDy.getString("name"), Lists.newArrayList(
            createAttachment(PREFIX_ATTACHMENT + certtype),
            createAuthcertnumber(PREFIX_AUTHCERTNUMBER + certtype, dataEntityType),
            createDescription(PREFIX_DESCRIPTION + certtype, dataEntityType),
            createOperatetype(PREFIX_OPERATETYPE + certtype)));
    }

    /**
     * 国外学历证书
     * @param pereduexpcertDy 指定证书类型信息, 证书id, 证书名
     * @param dataEntityType 证书实体类型
     * @param originalCertFieldList 原始动态扩展字段
     * @return PereduexpcertDynDto
     */
    private PereduexpcertDynDto createForeign(DynamicObject pereduexpcertDy, MainEntityType dataEntityType,
        List<DrawFormFieldDto> originalCertFieldList) {
        // Fixed fields are attachment, authentication number and description, added before any
        // extension field.
        long certtype = pereduexpcertDy.getLong("id");
        // 作用是先把非扩展字段添加到集合
        List<DrawFormFieldDto> needDrawFieldDtoList = Lists.newArrayListWithExpectedSize(originalCertFieldList.size());
        // 附件
        needDrawFieldDtoList.add(createAttachment(PREFIX_ATTACHMENT + certtype));
        // 证书认证号
        needDrawFieldDtoList.add(createAuthcertnumber(PREFIX_AUTHCERTNUMBER + certtype, dataEntityType));
        // 证书描述
        needDrawFieldDtoList.add(createDescription(PREFIX_DESCRIPTION + certtype, dataEntityType));
        // Per-type clone, so the shared list keeps its original keys.
        List<DrawFormFieldDto> copyOriginalCertFieldList = getCopyOriginalCertFieldList(originalCertFieldList);
        // The result is needDrawFieldDtoList itself with extension fields appended; it is not a
        // new list.
        List<DrawFormFieldDto> resultNeedDrawFieldDtoList =
            getEduCertExtHelper(dataEntityType, copyOriginalCertFieldList, certtype, needDrawFieldDtoList);
        // 操作类型 隐藏
        resultNeedDrawFieldDtoList.add(createOperatetype(PREFIX_OPERATETYPE + certtype));
        return new PereduexpcertDynDto(certtype, pereduexpcertDy.getString("name"), resultNeedDrawFieldDtoList);
    }

    /**
     * 学位注册验证码,对应网页证书 在线验证码
     * @param pereduexpcertDy 指定证书类型信息, 证书id, 证书名
     * @param dataEntityType 证书实体类型
     * @return PereduexpcertDynDto
     */
    private PereduexpcertDynDto createDegreeReg(DynamicObject pereduexpcertDy, MainEntityType dataEntityType) {
        // This type shows the number field under the online verification-code label and has no
        // authentication fields.
        long certtype = pereduexpcertDy.getLong("id");
        return new PereduexpcertDynDto(certtype, pereduexpcertDy.getString("name"), Lists.newArrayList(
            createAttachment(PREFIX_ATTACHMENT + certtype),
            createNumber(PREFIX_NUMBER + certtype,
                ResManager.loadKDString("学信网学历在线验证码", "PereduexpcertDynHelper_4", "hr-hspm-formplugin"),
                dataEntityType),
            createDescription(PREFIX_DESCRIPTION + certtype, dataEntityType),
            createOperatetype(PREFIX_OPERATETYPE + certtype)));
    }

    /**
     * 学位注册验证码,对应网页证书 在线验证码
     * @param pereduexpcertDy 指定证书类型信息, 证书id, 证书名
     * @param dataEntityType 证书实体类型
     * @param originalCertFieldList 原始动态扩展字段
     * @return PereduexpcertDynDto
     */
    private PereduexpcertDynDto createDegreeReg(DynamicObject pereduexpcertDy, MainEntityType dataEntityType,
        List<DrawFormFieldDto> originalCertFieldList) {
        // Fixed fields are attachment, number (verification-code label) and description, followed
        // by extension fields.
        long certtype = pereduexpcertDy.getLong("id");
        // 作用是先把非扩展字段添加到集合
        List<DrawFormFieldDto> needDrawFieldDtoList = Lists.newArrayListWithExpectedSize(originalCertFieldList.size());
        // 附件
        needDrawFieldDtoList.add(createAttachment(PREFIX_ATTACHMENT + certtype));
        // 证书编号
        needDrawFieldDtoList.add(createNumber(PREFIX_NUMBER + certtype,
            ResManager.loadKDString("学信网学历在线验证码", "PereduexpcertDynHelper_4", "hr-hspm-formplugin"), dataEntityType));
        // 证书描述
        needDrawFieldDtoList.add(createDescription(PREFIX_DESCRIPTION + certtype, dataEntityType));
        List<DrawFormFieldDto> copyOriginalCertFieldList = getCopyOriginalCertFieldList(originalCertFieldList);
        // 动态证书字段
        List<DrawFormFieldDto> resultNeedDrawFieldDtoList =
            getEduCertExtHelper(dataEntityType, copyOriginalCertFieldList, certtype, needDrawFieldDtoList);
        // 操作类型 隐藏
        resultNeedDrawFieldDtoList.add(createOperatetype(PREFIX_OPERATETYPE + certtype));
        return new PereduexpcertDynDto(certtype, pereduexpcertDy.getString("name"), resultNeedDrawFieldDtoList);
    }

    /**
     * 学历记录证书
     * @param pereduexpcertDy 指定证书类型信息, 证书id, 证书名
     * @param dataEntityType 证书实体类型
     * @return PereduexpcertDynDto
     */
    private PereduexpcertDynDto createDegreeRecord(DynamicObject pereduexpcertDy, MainEntityType dataEntityType) {
        // Uses the generic number label and no authentication fields, the same layout as
        // createOther.
        long certtype = pereduexpcertDy.getLong("id");
        return new PereduexpcertDynDto(certtype, pereduexpcertDy.getString("name"), Lists.newArrayList(
            createAttachment(PREFIX_ATTACHMENT + certtype),
            createNumber(PREFIX_NUMBER + certtype,
                ResManager.loadKDString("证书编号", "PereduexpcertDynHelper_1", "hr-hspm-formplugin"), dataEntityType),
            createDescription(PREFIX_DESCRIPTION + certtype, dataEntityType),
            createOperatetype(PREFIX_OPERATETYPE + certtype)));
    }

    /**
     * 学历记录证书
     * @param pereduexpcertDy 指定证书类型信息, 证书id, 证书名
     * @param dataEntityType 证书实体类型
     * @return PereduexpcertDynDto
     */
    private PereduexpcertDynDto createDegreeRecord(DynamicObject pereduexpcertDy, MainEntityType dataEntityType,
        List<DrawFormFieldDto> originalCertFieldList) {
        // Fixed fields are attachment, number and description; extension and operation-type fields
        // follow.
        long certtype = pereduexpcertDy.getLong("id");
        // 作用是先把非扩展字段添加到集合
        List<DrawFormFieldDto> needDrawFieldDtoList = Lists.newArrayListWithExpectedSize(originalCertFieldList.size());
        // 附件
        needDrawFieldDtoList.add(createAttachment(PREFIX_ATTACHMENT + certtype));
        // 证书编号
        needDrawFieldDtoList.add(createNumber(PREFIX_NUMBER + certtype,
            ResManager.loadKDString("证书编号", "PereduexpcertDynHelper_1", "hr-hspm-formplugin"), dataEntityType));
        // 证书描述
        needDrawFieldDtoList.add(createDescription(PREFIX_DESCRIPTION + certtype, dataEntityType));
        List<DrawFormFieldDto> copyOriginalCertFieldList = getCopyOriginalCertFieldList(originalCertFieldList);
        // 动态证书字段
        List<DrawFormFieldDto> resultNeedDrawFieldDtoList =
            getEduCertExtHelper(dataEntityType, copyOriginalCertFieldList, certtype, needDrawFieldDtoList);
        // 操作类型 隐藏
        resultNeedDrawFieldDtoList.add(createOperatetype(PREFIX_OPERATETYPE + certtype));
        return new PereduexpcertDynDto(certtype, pereduexpcertDy.getString("name"), resultNeedDrawFieldDtoList);
    }

    /**
     * 其他证书类型
     * @param pereduexpcertDy 指定证书类型信息, 证书id, 证书名
     * @param dataEntityType 证书实体类型
     * @return PereduexpcertDynDto
     */
    private PereduexpcertDynDto createOther(DynamicObject pereduexpcertDy, MainEntityType dataEntityType) {
        // Fallback card for ids outside the dedicated branches: attachment, generic number,
        // description and the hidden operation type.
        long certtype = pereduexpcertDy.getLong("id");
        return new PereduexpcertDynDto(certtype, pereduexpcertDy.getString("name"), Lists.newArrayList(
            createAttachment(PREFIX_ATTACHMENT + certtype),
            createNumber(PREFIX_NUMBER + certtype,
                ResManager.loadKDString("证书编号", "PereduexpcertDynHelper_1", "hr-hspm-formplugin"), dataEntityType),
            createDescription(PREFIX_DESCRIPTION + certtype, dataEntityType),
            createOperatetype(PREFIX_OPERATETYPE + certtype)));
    }

    /**
     * 其他证书类型
     * @param pereduexpcertDy 指定证书类型信息, 证书id, 证书名
     * @param dataEntityType 证书实体类型
     * @return PereduexpcertDynDto
     */
    private PereduexpcertDynDto createOther(DynamicObject pereduexpcertDy, MainEntityType dataEntityType,
        List<DrawFormFieldDto> originalCertFieldList) {
        // Fixed fields are attachment, generic number and description.
        long certtype = pereduexpcertDy.getLong("id");
        // 作用是先把非扩展字段添加到集合
        List<DrawFormFieldDto> needDrawFieldDtoList = Lists.newArrayListWithExpectedSize(originalCertFieldList.size());
        // 附件
        needDrawFieldDtoList.add(createAttachment(PREFIX_ATTACHMENT + certtype));
        // 证书编号
        needDrawFieldDtoList.add(createNumber(PREFIX_NUMBER + certtype,
            ResManager.loadKDString("证书编号", "PereduexpcertDynHelper_1", "hr-hspm-formplugin"), dataEntityType));
        // 证书描述
        needDrawFieldDtoList.add(createDescription(PREFIX_DESCRIPTION + certtype, dataEntityType));
        // Per-type clone, so this card's key rewrite does not reach the shared list.
        List<DrawFormFieldDto> copyOriginalCertFieldList = getCopyOriginalCertFieldList(originalCertFieldList);
        // Extension fields are appended after the three fixed fields.
        List<DrawFormFieldDto> resultNeedDrawFieldDtoList =
            getEduCertExtHelper(dataEntityType, copyOriginalCertFieldList, certtype, needDrawFieldDtoList);
        // Appended last, matching every other builder, so the hidden operation-type field closes
        // each card.
        resultNeedDrawFieldDtoList.add(createOperatetype(PREFIX_OPERATETYPE + certtype));
        return new PereduexpcertDynDto(certtype, pereduexpcertDy.getString("name"), resultNeedDrawFieldDtoList);
    }

    /**
     * 处理动态扩展字段信息
     * @param dataEntityType 当前证书类型body的实体类型, 用来获取自定义字段
     * @param originalCertFieldList 动态扩展字段
     * @param certtype 指定证书类型id
     * @param needDrawFieldDtoList 作用是先把非扩展字段添加到集合
     * @return List<DrawFormFieldDto>
     */
    public static List<DrawFormFieldDto> getEduCertExtHelper(MainEntityType dataEntityType,
        List<DrawFormFieldDto> originalCertFieldList, long certtype, List<DrawFormFieldDto> needDrawFieldDtoList) {
        // Chooses how extension fields are obtained. With no supplied list, they are discovered
        // from the runtime metadata of hrpi_pereduexpcert. With a supplied list, its non-standard
        // entries are reused. Both paths append to needDrawFieldDtoList and return that same list.
        if (CollectionUtils.isEmpty(originalCertFieldList)) {
            // An empty object of the entity exposes its property collection; the class of each
            // property decides which builder below describes the field.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
            // Properties are indexed by name so each metadata item key can be matched to its
            // property.
            DataEntityPropertyCollection properties = serviceHelper.generateEmptyDynamicObject().getDynamicObjectType()
                .getProperties();
            // 字段名与实体属性的映射
            Map<String, IDataEntityProperty> fieldNameVsDataEntityPropertyMap = properties.stream()
                .collect(Collectors.toMap(IDataEntityProperty::getName, dyn -> dyn));
            // Resolves the form id from the entity number; if none is found, discovery is skipped
            // and only the fixed fields already in the list are returned.
            String id = MetadataDao.getIdByNumber("hrpi_pereduexpcert", MetaCategory.Form);
            if (HRStringUtils.isNotEmpty(id)) {
                // The runtime entity metadata lists every item of the entity, both standard and
                // extended.
                List<EntityItem<?>> entityItemList =
                    ((EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity)).getItems();
                for (EntityItem<?> entityItem : entityItemList) {
                    // Only extension items are drawn here; standard fields come from the fixed
                    // create* calls.
                    boolean isExt = entityItem.isExt();
                    if (isExt) {
                        String fieldName = entityItem.getKey();
                        // The suffix keeps keys unique across cards, e.g. extension key "f_grade"
                        // with certtype 1020 gives "f_grade_1020".
                        String fieldNameWithCertId = fieldName + "_" + certtype;
                        // An item key with no matching property yields null, matches none of the
                        // instanceof tests and falls through to the log branch.
                        IDataEntityProperty iDataEntityProperty = fieldNameVsDataEntityPropertyMap.get(fieldName);
                        // The multilingual test comes before the plain text test, so a property
                        // that matches both is described as multilingual text. The chosen builder
                        // reads its details from dataEntityType, not from this property.
                        if (iDataEntityProperty instanceof MuliLangTextProp) {
                            needDrawFieldDtoList.add(createMulilangText(fieldName, fieldNameWithCertId, dataEntityType));
                        } else if (iDataEntityProperty instanceof TextProp) {
                            needDrawFieldDtoList.add(createText(fieldName, fieldNameWithCertId, dataEntityType));
                        } else if (iDataEntityProperty instanceof IntegerProp) {
                            needDrawFieldDtoList.add(createInteger(fieldName, fieldNameWithCertId, dataEntityType));
                        } else if (iDataEntityProperty instanceof DecimalProp) {
                            needDrawFieldDtoList.add(createDecimal(fieldName, fieldNameWithCertId, dataEntityType));
                        } else if (iDataEntityProperty instanceof ComboProp) {
                            // createCombol returns null for a combo with no items; such a field is
                            // skipped rather than drawn as an empty drop-down.
                            DrawFormFieldDto comboDrawFormFieldDto = createCombol(fieldName, fieldNameWithCertId, dataEntityType);
                            if (Objects.nonNull(comboDrawFormFieldDto)) {
                                needDrawFieldDtoList.add(comboDrawFormFieldDto);
                            }
                        } else if (iDataEntityProperty instanceof DateProp) {
                            needDrawFieldDtoList.add(createDate(fieldName, fieldNameWithCertId, dataEntityType));
                        } else if (iDataEntityProperty instanceof BooleanProp) {
                            needDrawFieldDtoList.add(createBooleanText(fieldName, fieldNameWithCertId, dataEntityType));
                        } else if (iDataEntityProperty instanceof BasedataProp) {
                            needDrawFieldDtoList.add(createBaseData(fieldName, fieldNameWithCertId, dataEntityType));
                        } else {
                            // Property types not listed above are logged and left off the card.
                            LOGGER.info("dont support this tpye field.");
                        }
                    }
                }
            }
        } else {
            // Keys of standard fields. Entries with these keys in the supplied list are dropped,
            // because the fixed create* calls already add them (or, for the attachment panel and
            // certtype, they are not drawn as fields).
            List<String> fieldList =
                Arrays.asList("attachmentpanelap_std", "number", "description", "operatetype", "certtype",
                    "authcertnumber", "isauthenticated");
            for (DrawFormFieldDto copyOriginalCertField : originalCertFieldList) {
                String field = copyOriginalCertField.getField();
                // Only extension entries pass; each one is mutated in place, which is why callers
                // hand over clones.
                if (!fieldList.contains(field)) {
                    String classSimpleName = copyOriginalCertField.getClassSimpleName();
                    // Decimal entries get precision 14 and scale 1, matching createDecimal, so
                    // copied and discovered decimal fields are drawn alike.
                    if (FieldTypeEnum.DECIMAL.getCodeSimpleName().equals(classSimpleName)) {
                        copyOriginalCertField.setField(field + "_" + certtype);
                        copyOriginalCertField.setPrecision(14);
                        copyOriginalCertField.setScale(1);
                    }
                    // Appends the certtype suffix, e.g. supplied key "f_score" on card 1030
                    // becomes "f_score_1030".
                    copyOriginalCertField.setField(field + "_" + certtype);
                    needDrawFieldDtoList.add(copyOriginalCertField);
                }
            }
        }
        return needDrawFieldDtoList;
    }


    /**
     * 附件 本质就是附件控件
     * @param fieldName 字段名
     * @return DrawFormFieldDto
     */
    private static DrawFormFieldDto createAttachment(String fieldName) {
        // The attachment field holds at most one file. maxSize "20" is kept as a string and later
        // parsed to an int when the attachment control is set up.
        return new DrawFormFieldDto()
            .setField(fieldName)
            .setName(ResManager.loadKDString("附件", "PereduexpcertDynHelper_7", "hr-hspm-formplugin"))
            .setMaxSize("20")
            .setMaxCount(1)
            .setClassSimpleName(FieldTypeEnum.ATTACHMENT.getCodeSimpleName());
    }

    /**
     * 证书编号
     * @param fieldName 字段名
     * @param displayName 字段显示的名字
     * @param dataEntityType 字段对应的元数据实体
     * @return DrawFormFieldDto
     */
    private static DrawFormFieldDto createNumber(String fieldName, String displayName,
        MainEntityType dataEntityType) {
        // Length limits come from the entity's number property and are stored as strings, e.g. a
        // maximum length of 50 becomes "50". The display label is passed in because it differs by
        // certificate type.
        TextProp property = (TextProp) dataEntityType.getProperty("number");
        return new DrawFormFieldDto()
            .setField(fieldName)
            .setName(displayName)
            .setMaxSize(String.valueOf(property.getMaxLenth()))
            .setMinSize(String.valueOf(property.getMinLenth()))
            .setClassSimpleName(FieldTypeEnum.TEXT.getCodeSimpleName());
    }

    /**
     * 是否认证证书
     * @param fieldName 字段名称
     * @return DrawFormFieldDto
     */
    private static DrawFormFieldDto createIsauthenticated(String fieldName) {
        // Boolean field with no metadata lookup; only key, label and type are set.
        return new DrawFormFieldDto()
            .setField(fieldName)
            .setName(ResManager.loadKDString("是否认证证书", "PereduexpcertDynHelper_5", "hr-hspm-formplugin"))
            .setClassSimpleName(FieldTypeEnum.BOOLEAN.getCodeSimpleName());
    }

    /**
     * 描述 多语言文本
     * @param fieldName 字段名
     * @param dataEntityType 字段对应元数据实体
     * @return DrawFormFieldDto
     */
    private static DrawFormFieldDto createDescription(String fieldName, MainEntityType dataEntityType) {
        // Limits come from the entity's description property read as a TextProp, while the drawn
        // field is tagged as multilingual text.
        TextProp property = (TextProp) dataEntityType.getProperty("description");
        return new DrawFormFieldDto()
            .setField(fieldName)
            .setName(ResManager.loadKDString("描述", "PerserlenDrawPlugin_9", "hr-hspm-formplugin"))
            .setMaxSize(String.valueOf(property.getMaxLenth()))
            .setMinSize(String.valueOf(property.getMinLenth()))
            .setClassSimpleName(FieldTypeEnum.MULILANG_TEXT.getCodeSimpleName());
    }

    /**
     * 文本, 得到字典中指定字段的元数据
     * @param fieldName  字段名
     * @param fieldNameWithCertId 带了证书id的字段名
     * @param dataEntityType 当前证书类型body的实体类型, 用来获取自定义字段
     * @return DrawFormFieldDto
     */
    private static DrawFormFieldDto createText(String fieldName, String fieldNameWithCertId,
        MainEntityType dataEntityType) {
        // The label, must-input flag and length limits all come from the extension property. The
        // key passed in carries the certtype, while the plain name is used for the metadata
        // lookup.
        TextProp property = (TextProp) dataEntityType.getProperty(fieldName);
        return new DrawFormFieldDto()
            .setField(fieldNameWithCertId)
            .setName(property.getDisplayName().getLocaleValue())
            .setMustInput(property.isMustInput())
            .setMaxSize(String.valueOf(property.getMaxLenth()))
            .setMinSize(String.valueOf(property.getMinLenth()))
            .setClassSimpleName(FieldTypeEnum.TEXT.getCodeSimpleName());
    }

    /**
     * 多语言文本
     * @param fieldName 字段名
     * @param fieldNameWithCertId 带了证书id的字段名
     * @param dataEntityType 字段对应元数据实体
     * @return DrawFormFieldDto
     */
    private static DrawFormFieldDto createMulilangText(String fieldName, String fieldNameWithCertId,
        MainEntityType dataEntityType) {
        // Same as createText but for a multilingual text property, and tagged as multilingual
        // text.
        MuliLangTextProp property = (MuliLangTextProp) dataEntityType.getProperty(fieldName);
        return new DrawFormFieldDto()
            .setField(fieldNameWithCertId)
            .setName(property.getDisplayName().getLocaleValue())
            .setMustInput(property.isMustInput())
            .setMaxSize(String.valueOf(property.getMaxLenth()))
            .setMinSize(String.valueOf(property.getMinLenth()))
            .setClassSimpleName(FieldTypeEnum.MULILANG_TEXT.getCodeSimpleName());
    }


    /**
     * 整形
     * @param fieldName 字段名
     * @param fieldNameWithCertId 带了证书id的字段名
     * @param dataEntityType 字段对应元数据实体
     * @return DrawFormFieldDto
     */
    private static DrawFormFieldDto createInteger(String fieldName, String fieldNameWithCertId,
        MainEntityType dataEntityType) {
        // Integer fields copy scale and precision from the property itself, unlike decimals.
        IntegerProp property = (IntegerProp) dataEntityType.getProperty(fieldName);
        return new DrawFormFieldDto()
            .setField(fieldNameWithCertId)
            .setName(property.getDisplayName().getLocaleValue())
            .setMustInput(property.isMustInput())
            .setScale(property.getScale())
            .setPrecision(property.getPrecision())
            .setClassSimpleName(FieldTypeEnum.INTEGER.getCodeSimpleName());
    }

    /**
     * 下拉框
     * @param fieldName 字段名
     * @param fieldNameWithCertId 带了证书id的字段名
     * @param dataEntityType 字段对应元数据实体
     * @return DrawFormFieldDto
     */
    private static DrawFormFieldDto createCombol(String fieldName, String fieldNameWithCertId,
        MainEntityType dataEntityType) {
        // Items come from the property's own value map; returning null when there are none tells
        // getEduCertExtHelper to skip the field.
        ComboProp property = (ComboProp) dataEntityType.getProperty(fieldName);
        List<ValueMapItem> valueMapItemList = property.getComboItems();
        if (CollectionUtils.isEmpty(valueMapItemList)) {
            return null;
        }

        // valueMapItemList 转成 comboItemList
        List<ComboItem> comboItemList = Lists.newArrayListWithExpectedSize(valueMapItemList.size());
        // Each ValueMapItem becomes a ComboItem carrying its value, caption and image key. seq is
        // the zero-based list index, e.g. the third item gets seq 2.
        for (int i = 0; i < valueMapItemList.size(); i++) {
            ValueMapItem valueMapItem = valueMapItemList.get(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(valueMapItem.getValue());
            comboItem.setCaption(valueMapItem.getName());
            comboItem.setImageKey(valueMapItem.getImageKey());
            comboItem.setSeq(i);
            comboItemList.add(comboItem);
        }

        // The converted items go on the DTO so the drawn drop-down offers the same choices as the
        // entity property.
        return new DrawFormFieldDto()
            .setField(fieldNameWithCertId)
            .setName(property.getDisplayName().getLocaleValue())
            .setMustInput(property.isMustInput())
            .setComboItemList(comboItemList)
            .setClassSimpleName(FieldTypeEnum.COMBO.getCodeSimpleName());
    }

    /**
     * 小数, 固定精度14, 小数位1
     * @param fieldName 字段名
     * @param fieldNameWithCertId 带了证书id的字段名
     * @param dataEntityType 字段对应元数据实体
     * @return DrawFormFieldDto
     */
    private static DrawFormFieldDto createDecimal(String fieldName, String fieldNameWithCertId,
        MainEntityType dataEntityType) {

        // The property supplies only the label and must-input flag; precision 14 and scale 1 are
        // fixed here, whatever the metadata declares.
        DecimalProp property = (DecimalProp) dataEntityType.getProperty(fieldName);
        return new DrawFormFieldDto()
            .setField(fieldNameWithCertId)
            .setName(property.getDisplayName().getLocaleValue())
            .setMustInput(property.isMustInput())
            .setScale(1)
            .setPrecision(14)
            .setClassSimpleName(FieldTypeEnum.DECIMAL.getCodeSimpleName());
    }

    /**
     * 日期
     * @param fieldName 字段名
     * @param fieldNameWithCertId 带证书id的字段名
     * @param dataEntityType 字段对应元数据实体
     * @return DrawFormFieldDto
     */
    private static DrawFormFieldDto createDate(String fieldName, String fieldNameWithCertId,
        MainEntityType dataEntityType) {

        // Dates carry only key, label, must-input flag and type; no limits are copied.
        DateProp property = (DateProp) dataEntityType.getProperty(fieldName);
        return new DrawFormFieldDto()
            .setField(fieldNameWithCertId)
            .setName(property.getDisplayName().getLocaleValue())
            .setMustInput(property.isMustInput())
            .setClassSimpleName(FieldTypeEnum.DATE.getCodeSimpleName());
    }

    /**
     * 是否
     * @param fieldName 字段名
     * @param fieldNameWithCertId 带证书id的字段名
     * @param dataEntityType 字段对应元数据实体
     * @return DrawFormFieldDto
     */
    private static DrawFormFieldDto createBooleanText(String fieldName, String fieldNameWithCertId,
        MainEntityType dataEntityType) {
        // Built from the property's label and must-input flag only.
        BooleanProp property = (BooleanProp) dataEntityType.getProperty(fieldName);
        return new DrawFormFieldDto()
            .setField(fieldNameWithCertId)
            .setName(property.getDisplayName().getLocaleValue())
            .setMustInput(property.isMustInput())
            .setClassSimpleName(FieldTypeEnum.BOOLEAN.getCodeSimpleName());
    }

    /**
     * 基础资料
     * @param fieldName 字段名
     * @param fieldNameWithCertId 带证书id的字段名
     * @param dataEntityType 字段对应元数据实体
     * @return DrawFormFieldDto
     */
    private static DrawFormFieldDto createBaseData(String fieldName, String fieldNameWithCertId,
        MainEntityType dataEntityType) {
        // The base entity id goes onto the DTO so the drawn field can point at the same base data
        // as the extension property.
        BasedataProp property = (BasedataProp) dataEntityType.getProperty(fieldName);
        return new DrawFormFieldDto()
            .setField(fieldNameWithCertId)
            .setName(property.getDisplayName().getLocaleValue())
            .setMustInput(property.isMustInput())
            .setBaseEntityId(property.getBaseEntityId())
            .setClassSimpleName(FieldTypeEnum.BASE_DATA.getCodeSimpleName());
    }

    /**
     * 证书认证号
     * @param fieldName 字段名
     * @param dataEntityType 字段对应元数据实体
     * @return DrawFormFieldDto
     */
    private static DrawFormFieldDto createAuthcertnumber(String fieldName, MainEntityType dataEntityType) {
        // Lengths are read from the entity's authcertnumber property; the label is fixed rather
        // than taken from metadata.
        TextProp property = (TextProp) dataEntityType.getProperty("authcertnumber");
        return new DrawFormFieldDto()
            .setField(fieldName)
            .setName(ResManager.loadKDString("证书认证号", "PereduexpcertDynHelper_6", "hr-hspm-formplugin"))
            .setMaxSize(String.valueOf(property.getMaxLenth()))
            .setMinSize(String.valueOf(property.getMinLenth()))
            .setClassSimpleName(FieldTypeEnum.TEXT.getCodeSimpleName());
    }

    /**
     * 操作类型 下拉项: 保存(值 1), 删除(值 0)
     * @param fieldName 字段名
     * @return DrawFormFieldDto
     */
    private DrawFormFieldDto createOperatetype(String fieldName) {
        // Drop-down with "save" stored as "1" and "delete" as "0", at seq 1 and 2.
        // formatPereduexpcertFieldAp hides every field whose key holds the operatetype_ prefix, so
        // this field is on each card but not shown.
        return new DrawFormFieldDto()
            .setField(fieldName)
            .setName(ResManager.loadKDString("操作类型", "PereduexpcertDynHelper_8", "hr-hspm-formplugin"))
            .setComboItemList(Lists.newArrayList(
                new ComboItem(1, new LocaleString(ResManager.loadKDString("保存", "PereduexpcertDynHelper_9", "hr-hspm-formplugin")), "1"),
                new ComboItem(2, new LocaleString(ResManager.loadKDString("删除", "PereduexpcertDynHelper_0", "hr-hspm-formplugin")), "0")))
            .setClassSimpleName(FieldTypeEnum.COMBO.getCodeSimpleName());
    }

    /**
     * 加载元数据
     * @param pereduexpcertDynList 构建新添加的证书动态单据体列表, 构建学历证书也是
     * 1） 每个证书类型封装为这样的数据对象: PereduexpcertDynDto 分别是证书类型id, 证书名, 证书动态字段列表(当前证书类型对应的学历证书类型id的扩展字段)
     * 2) 构建毕业证书
     * 3) 构建学位证书
     * 4) 构建国外证书
     * 5) 构建学位注册验证码
     * 6) 构建学位记录证书
     * 7) 构建其他证书
     * @param formShowParameter formShowParameter
     * @return FlexPanelAp
     */
    public FlexPanelAp loadMetas(List<PereduexpcertDynDto> pereduexpcertDynList, FormShowParameter formShowParameter) {
        // The root panel uses CONTAINER_FLEX as both key and name; each DTO adds one card in list
        // order.
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder(CONTAINER_FLEX).setName(CONTAINER_FLEX).build();
        // Each certificate card becomes one child of the root panel.
        for (PereduexpcertDynDto pereduexpcertDynDto : pereduexpcertDynList) {
            flexPanelAp.getItems().add(formatPereduexpcertAp(pereduexpcertDynDto, formShowParameter));
        }
        return flexPanelAp;
    }

    /**
     * 加载元数据
     * @param pereduexpcertDynDtoStr 构建新添加的证书动态单据体列表, 构建学历证书也是
     * 1） 每个证书类型封装为这样的数据对象: PereduexpcertDynDto 分别是证书类型id, 证书名, 证书动态字段列表(当前证书类型对应的学历证书类型id的扩展字段)
     * 2) 构建毕业证书
     * 3) 构建学位证书
     * 4) 构建国外证书
     * 5) 构建学位注册验证码
     * 6) 构建学位记录证书
     * 7) 构建其他证书
     * @param formShowParameter formShowParameter
     * @return FlexPanelAp
     */
    @SuppressWarnings("unchecked")
    public FlexPanelAp loadMetas(String pereduexpcertDynDtoStr, FormShowParameter formShowParameter) {
        // Parses a JSON array of certificate maps, rebuilds the DTOs with
        // parsePereduexpcertDynDtoList, then draws them with the list overload.
        List<Map<String, Object>> pereduexpcertDynMapList = SerializationUtils.fromJsonString(pereduexpcertDynDtoStr, List.class);
        List<PereduexpcertDynDto> pereduexpcertDynDtos = parsePereduexpcertDynDtoList(pereduexpcertDynMapList);
        return loadMetas(pereduexpcertDynDtos, formShowParameter);
    }

    /**
     * 格式化ap, advconap_ 每个证书的卡片容器
     * @param pereduexpcertDynDto PereduexpcertDynDto
     * @param formShowParameter formShowParameter
     * @return FlexPanelAp
     */
    private FlexPanelAp formatPereduexpcertAp(PereduexpcertDynDto pereduexpcertDynDto,
        FormShowParameter formShowParameter) {
        // Card container keyed advconap_<certtype>, e.g. "advconap_1010". It is a column with 20px
        // side margins and no wrap. The casts restore the HRFlexPanelAp.Builder type after the
        // margin setters so the flex setters can be chained.
        FlexPanelAp pereduexpcertAp = ((HRFlexPanelAp.Builder) ((HRFlexPanelAp.Builder)
            new HRFlexPanelAp.Builder(PREFIX_ADVCONAP + pereduexpcertDynDto.getCerttype())
            .setMarginLeft("20px"))
            .setMarginRight("20px"))
            .setAlignItems("stretch")
            .setJustifyContent("flex-start")
            .setDirection("column")
            .setWrap(false)
            .setName(pereduexpcertDynDto.getName())
            .build();

        // The head is added before the field panel, so the title row sits above the fields in the
        // column.
        FlexPanelAp pereduexpcertHeadAp = formatPereduexpcertHeadAp(pereduexpcertDynDto, formShowParameter);
        pereduexpcertAp.getItems().add(pereduexpcertHeadAp);

        // The field panel holds the fieldset with every field of this certificate.
        FlexPanelAp pereduexpcertFieldAp = formatPereduexpcertFieldAp(pereduexpcertDynDto);
        pereduexpcertAp.getItems().add(pereduexpcertFieldAp);
        return pereduexpcertAp;
    }

    /**
     * 创建证书 head 部分, flexpanelhead_
     * 主要是各个证书高亮那行, 和包含它下面的FlexPanelAp
     * @param pereduexpcertDynDto PereduexpcertDynDto
     * @param formShowParameter formShowParameter
     * @return FlexPanelAp
     */
    private FlexPanelAp formatPereduexpcertHeadAp(PereduexpcertDynDto pereduexpcertDynDto,
        FormShowParameter formShowParameter) {
        // Head row, keyed flexpanelhead_<certtype>: a grey 40px bar that neither grows nor shrinks
        // and centres its children on both axes.
        FlexPanelAp pereduexpcertHeadAp =
            new HRFlexPanelAp.Builder(PREFIX_FLEXPANELHEAD + pereduexpcertDynDto.getCerttype()).setAlignItems("center")
                .setJustifyContent("center").setDirection("row").setWrap(false).setGrow(0).setShrink(0)
                .setBackColor("#F5F5F5").setHeight("40px").setName(pereduexpcertDynDto.getName()).build();

        // Title area, flexpaneltitle_<certtype>; it grows to take the left part of the head row.
        FlexPanelAp pereduexpcertHeadTitleAp =
            new HRFlexPanelAp.Builder(PREFIX_FLEXPANELTITLE + pereduexpcertDynDto.getCerttype()).setDirection("row")
                .setWrap(true).setGrow(1).setShrink(1).setName(pereduexpcertDynDto.getName()).build();
        // Title label showing the certificate name at 14px with a 15px left margin; the cast
        // restores the HRLabelAp.Builder type after setMarginLeft.
        LabelAp pereduexpcertHeadTitleLabelAp =
            ((HRLabelAp.Builder) new HRLabelAp.Builder(PREFIX_TITLELABLE + pereduexpcertDynDto.getCerttype()).setFontSize(14)
                .setMarginLeft("15px")).setShrink(1).setName(pereduexpcertDynDto.getName()).build();
        // Font weight is set on the built control because it is not set through the builder chain.
        pereduexpcertHeadTitleLabelAp.setFontWeight("bold");
        pereduexpcertHeadTitleAp.getItems().add(pereduexpcertHeadTitleLabelAp);

        // Right-aligned link area, flexpanellink_<certtype>; it is added even when it stays empty.
        FlexPanelAp pereduexpcertHeadLinkAp =
            new HRFlexPanelAp.Builder(PREFIX_FLEXPANELLINK + pereduexpcertDynDto.getCerttype()).setAlignItems("center")
                .setJustifyContent("flex-end").setDirection("row").setWrap(false).setGrow(1).setShrink(1)
                .setName(pereduexpcertDynDto.getName()).build();
        // The delete link is created only when the form is not opened in VIEW status; in view mode
        // the link area stays empty.
        if (OperationStatus.VIEW != formShowParameter.getStatus()) {
            LabelAp pereduexpcertHeadLinkLabelAp =
                ((HRLabelAp.Builder) new HRLabelAp.Builder(PREFIX_DELETECERT + pereduexpcertDynDto.getCerttype()).setForeColor("#5582F3")
                    .setFontSize(12).setMarginRight("12px")).setShrink(1)
                    .setName(ResManager.loadKDString("删除", "PereduexpcertDynHelper_0", "hr-hspm-formplugin")).build();
            // The label is made clickable and set to show loading, so it acts as the delete
            // action; its key, e.g. "deletecert_1030", names the card it belongs to.
            pereduexpcertHeadLinkLabelAp.setControlLoading(true);
            pereduexpcertHeadLinkLabelAp.setClickable(true);
            pereduexpcertHeadLinkAp.getItems().add(pereduexpcertHeadLinkLabelAp);
        }

        pereduexpcertHeadAp.getItems().add(pereduexpcertHeadTitleAp);
        pereduexpcertHeadAp.getItems().add(pereduexpcertHeadLinkAp);
        return pereduexpcertHeadAp;
    }

    /**
     * 创建证书的 内容field 部分, flexpanelfield_
     * 各证书详情的FlexPanelAp, fieldsetPanelAp, 而且是把各个证书字段都添加上
     * @param pereduexpcertDynDto  pereduexpcertDynDto
     * @return FlexPanelAp
     */
    private FlexPanelAp formatPereduexpcertFieldAp(PereduexpcertDynDto pereduexpcertDynDto) {
        // Field area keyed flexpanelfield_<certtype>: a row with 20px side margins that grows and
        // shrinks with the card.
        FlexPanelAp pereduexpcertFieldAp =
            ((HRFlexPanelAp.Builder) ((HRFlexPanelAp.Builder)
            new HRFlexPanelAp.Builder(PREFIX_FLEXPANELFIELD + pereduexpcertDynDto.getCerttype()).setMarginLeft("20px"))
                .setMarginRight("20px")).setGrow(1).setShrink(1).setDirection("row").setWrap(false)
                .setName(pereduexpcertDynDto.getName()).build();

        // A single fieldset per certificate, keyed fs_certinfo_<certtype> and titled with the
        // certificate name, holds all of its field controls.
        FieldsetPanelAp pereduexpcertFieldsetAp = new FieldsetPanelAp();
        pereduexpcertFieldsetAp.setKey(PREFIX_FS_CERTINFO + pereduexpcertDynDto.getCerttype());
        pereduexpcertFieldsetAp.setName(new LocaleString(pereduexpcertDynDto.getName()));
        // Controls are added in certFieldList order, so the order set by the create* builders is
        // the order on screen.
        for (DrawFormFieldDto drawFormFieldDto : pereduexpcertDynDto.getCertFieldList()) {
            HRFieldAp.Builder fieldApBuilder = new HRFieldAp.Builder(drawFormFieldDto.getField())
                .setName(drawFormFieldDto.getName());
            // Attachment fields get a 90% wide, 120px high tinted area with no title; other fields
            // keep the builder defaults.
            if (HRStringUtils.equals(drawFormFieldDto.getClassSimpleName(), "AttachmentProp")) {
                fieldApBuilder.setWidth("90%").setHeight("120px").setBackColor("#FAFAFA").setShowTitle(false);
            }
            FieldAp fieldAp = fieldApBuilder.build();
            // The centred text alignment is set on the built control and applies to attachment
            // fields only.
            if (HRStringUtils.equals(drawFormFieldDto.getClassSimpleName(), "AttachmentProp")) {
                fieldAp.setFieldTextAlign("center");
            }
            // Fields whose key holds operatetype_ get an empty visibility setting so they are not
            // shown; this is the field built by createOperatetype.
            if (drawFormFieldDto.getField().contains(PREFIX_OPERATETYPE)) {
                fieldAp.setVisible("");
            }
            // Every field control fires update events, including the hidden operation-type field.
            fieldAp.setFireUpdEvt(true);
            // A DTO locked for "edit" is locked in both the new and edit states; any other lock
            // value leaves the control unlocked.
            if ("edit".equals(drawFormFieldDto.getLock())) {
                fieldAp.setLock("new,edit");
            }
            // The DTO is turned into a field definition by ApControlService; the attachment branch
            // below casts its result to AttachmentField.
            Field field = new ApControlService().createField(drawFormFieldDto);
            // Attachment fields get the allowed extensions, the maximum file count, and the
            // maximum size parsed from the DTO's string, e.g. "20" → 20. A null or non-numeric
            // maxSize makes parseInt throw.
            if (HRStringUtils.equals(drawFormFieldDto.getClassSimpleName(), "AttachmentProp")) {
                AttachmentField attachmentField = (AttachmentField) field;
                attachmentField.setExtendName(ATTACHMENT_EXTENDNAME);
                attachmentField.setMaxAtmCount(drawFormFieldDto.getMaxCount());
                attachmentField.setMaxAtmSize(Integer.parseInt(drawFormFieldDto.getMaxSize()));
                fieldAp.setField(attachmentField);
            } else {
                fieldAp.setField(field);
            }
            // The control joins the fieldset whether or not it is visible.
            pereduexpcertFieldsetAp.getItems().add(fieldAp);
        }
        // The filled fieldset is the field panel's only child.
        pereduexpcertFieldAp.getItems().add(pereduexpcertFieldsetAp);
        return pereduexpcertFieldAp;
    }
}
