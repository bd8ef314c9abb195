/*
 * Mutable holder for an OCR algorithm reply; data is untyped, so a reader must cast it to the
 * result class it expects.
 */
package kd.hr.hspm.common.entity.ocr;

/**
 * OCR 算法结果：错误码（0 为成功）、错误描述与识别数据
 */
public class AlgoResultData {

    /**
     * Until it is set, the code is 0, the same value the class comment gives for success.
     */
    private int errorCode;

    private Object data;

    private String description;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
