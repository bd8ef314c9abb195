/*
 * Carries one education certificate card: the certificate type id, its display name and the list
 * of fields to draw, which the setter can replace after construction.
 */
package kd.sdk.hr.hspm.common.dto;

import java.util.List;

/**
 * 教育证件卡片：证件类型 id、证件类型名称与卡片上绘制的字段
 */
public class PereduexpcertDynDto {

    private long certtype;

    private String name;

    /**
     * Stored and returned as given, not copied, so changes to the passed list show through the
     * getter.
     */
    private List<DrawFormFieldDto> certFieldList;

    public PereduexpcertDynDto(long certtype, String name, List<DrawFormFieldDto> certFieldList) {
        this.certtype = certtype;
        this.name = name;
        this.certFieldList = certFieldList;
    }

    public long getCerttype() {
        return certtype;
    }

    public String getName() {
        return name;
    }

    public List<DrawFormFieldDto> getCertFieldList() {
        return certFieldList;
    }

    public void setCertFieldList(List<DrawFormFieldDto> certFieldList) {
        this.certFieldList = certFieldList;
    }
}
