/*
 * Outcome of one user-center call: a success flag, a code and a message, and the data of a
 * successful reply. success builds a result with code 0 around the data; fail builds one with the
 * given code and message and no data.
 */
package kd.bos.usercenter.sdk.model;

public class UserCenterSdkResult<T> {
    private boolean success; // 是否成功
    private int code; // 结果编码
    private String message; // 结果信息
    private T data; // 返回数据

    public static <T> UserCenterSdkResult<T> success(T data) {
        UserCenterSdkResult<T> result = new UserCenterSdkResult<>();
        result.setSuccess(true);
        result.setCode(0);
        result.setMessage("success");
        result.setData(data);
        return result;
    }

    public static <T> UserCenterSdkResult<T> fail(int code, String message) {
        UserCenterSdkResult<T> result = new UserCenterSdkResult<>();
        result.setSuccess(false);
        result.setCode(code);
        result.setMessage(message);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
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

    @Override
    public String toString() {
        return "UserCenterSdkResult{" +
                "success=" + success +
                ", code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
