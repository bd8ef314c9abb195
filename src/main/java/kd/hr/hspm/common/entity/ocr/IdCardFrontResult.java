package kd.hr.hspm.common.entity.ocr;

/**
 * 身份证国徽面的 OCR 识别结果
 */
public class IdCardFrontResult {

    private String authority;

    private String validDate;

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getValidDate() {
        return validDate;
    }

    public void setValidDate(String validDate) {
        this.validDate = validDate;
    }
}
