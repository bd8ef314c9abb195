/*
 * Holds the issuing authority and the validity text read from an identity card's emblem side.
 */
package kd.hr.hspm.common.entity.ocr;

/**
 * 居民身份证国徽面的 OCR 结果：签发机关与有效期（如 2015.03.01-2035.03.01）
 */
public class IdCardFrontResult {

    private String authority;

    /**
     * The whole validity range stays one string; splitting out the start and end is left to
     * callers.
     */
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
