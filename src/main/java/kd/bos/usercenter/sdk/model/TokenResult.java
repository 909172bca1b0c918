/*
 * Answer of the token endpoint: the access token, the refresh token and its lifetime in seconds,
 * with the error code and message that a refused request carries.
 */
package kd.bos.usercenter.sdk.model;

public class TokenResult {
    private String accessToken; // 访问令牌
    private String refreshToken; // 刷新令牌
    private int expiresIn; // 有效期（秒）
    private String errorCode; // 错误码
    private String message; // 错误信息

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
