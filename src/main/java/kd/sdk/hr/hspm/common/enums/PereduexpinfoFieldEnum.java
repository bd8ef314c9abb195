/*
 * Names the education experience entity and its certificate entity, exposing each entity key
 * through getFormKey.
 */
package kd.sdk.hr.hspm.common.enums;

/**
 * 教育经历的实体：教育经历与其教育证件
 */
public enum PereduexpinfoFieldEnum {
    HRPI_PEREDUEXPINFO("hrpi_pereduexp"),
    HRPI_PEREDUEXPCERT("hrpi_pereduexpcert");

    private final String formKey;

    PereduexpinfoFieldEnum(String formKey) {
        this.formKey = formKey;
    }

    public String getFormKey() {
        return formKey;
    }
}
