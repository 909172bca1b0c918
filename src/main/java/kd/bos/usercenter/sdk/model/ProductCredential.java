/*
 * The credential of one app type and account: the client id and the client secret.
 */
package kd.bos.usercenter.sdk.model;

public class ProductCredential {
    private String clientId; // 客户端ID
    private String clientSecret; // 客户端密钥

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
