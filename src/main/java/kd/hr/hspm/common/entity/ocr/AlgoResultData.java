package kd.hr.hspm.common.entity.ocr;

/**
 * OCR 算法结果：错误码（0 为成功）与识别数据
 */
public class AlgoResultData {

    private int errorCode;

    private Object data;

    private String description;

    /**
     * 识别失败的说明
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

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
}
