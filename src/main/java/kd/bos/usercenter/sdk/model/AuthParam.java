/*
 * Carries the credentials for one authentication request as a mutable bean: grant type, ticket,
 * client id, platform code and instance account id. Every field starts null, and no setter checks
 * its input.
 */
package kd.bos.usercenter.sdk.model;

import java.io.Serializable;

public class AuthParam implements Serializable {
    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay
     * compatible; changing the fields without updating this can break deserialization.
     */
    private static final long serialVersionUID = 4846071185202511201L;
    private String grantType; // 身份认证类型
    private String ticket; // 身份认证凭证
    private String igaClientId; // 云服务api权限
    private String sourcePlatform; // 平台码
    private String instanceAccountId; // 实例账套id

    public String getGrantType() {
        return grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getIgaClientId() {
        return igaClientId;
    }

    public void setIgaClientId(String igaClientId) {
        this.igaClientId = igaClientId;
    }

    public String getSourcePlatform() {
        return sourcePlatform;
    }

    public void setSourcePlatform(String sourcePlatform) {
        this.sourcePlatform = sourcePlatform;
    }

    public String getInstanceAccountId() {
        return instanceAccountId;
    }

    public void setInstanceAccountId(String instanceAccountId) {
        this.instanceAccountId = instanceAccountId;
    }
}
