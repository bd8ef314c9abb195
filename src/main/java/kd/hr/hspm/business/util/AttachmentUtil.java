/*
 * Turns a picture field's stored path into the list shape an attachment panel expects, holding at
 * most one entry.
 */
package kd.hr.hspm.business.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 附件工具
 */
public class AttachmentUtil {

    /**
     * 图片字段的值（文件路径）转为附件面板的数据：名称为路径最后一段，类型为扩展名；值为空时没有附件
     *
     * @param value      图片路径
     * @param entityName 图片所在的实体编码
     */
    public static List<Map<String, Object>> changePicToAttachment(String value, String entityName) {
        // An empty value returns this empty list, not null, so callers can always iterate the
        // result.
        List<Map<String, Object>> attachments = new ArrayList<>(1);
        if (HRStringUtils.isEmpty(value)) {
            return attachments;
        }
        // Keeps the text after the last slash; with no slash, lastIndexOf is -1 and the whole
        // value is kept, e.g. a/b/photo.jpg gives photo.jpg.
        String name = value.substring(value.lastIndexOf('/') + 1);
        Map<String, Object> attachment = new LinkedHashMap<>();
        // The path is used both as uid and as url.
        attachment.put("uid", value);
        attachment.put("name", name);
        // The extension is the text after the last dot, e.g. photo.tar.gz gives gz; a name without
        // a dot gets an empty type.
        attachment.put("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        attachment.put("url", value);
        attachment.put("entityNum", entityName);
        attachments.add(attachment);
        return attachments;
    }
}
