package utils.rpc.motan;

/**
 * Stand-in for the company's RPC reply: a status ("success" or "error"), a code, a message and
 * the data.
 */
public class ApiResponseVo<T> {

    private String status;

    private String code;

    private String message;

    private T data;

    public static <T> ApiResponseVo<T> createSucResp(T data, String message, String code) {
        return create("success", data, message, code);
    }

    public static <T> ApiResponseVo<T> createErrorResp(String message, String code, T data) {
        return create("error", data, message, code);
    }

    private static <T> ApiResponseVo<T> create(String status, T data, String message, String code) {
        ApiResponseVo<T> responseVo = new ApiResponseVo<T>();
        responseVo.status = status;
        responseVo.data = data;
        responseVo.message = message;
        responseVo.code = code;
        return responseVo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
