/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.api;

/** The answer of an HR service: success, or the failure's message, and the data. */
public class HrApiResponse<T> {
    private boolean success;
    private String message;
    private T data;

    public HrApiResponse() {
    }

    private HrApiResponse(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> HrApiResponse<T> success(T data) {
        return new HrApiResponse<>(true, null, data);
    }

    public static <T> HrApiResponse<T> fail(String message) {
        return new HrApiResponse<>(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return message;
    }

    public void setErrorMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }
}
