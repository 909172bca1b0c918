/*
 * Tenant record that adds the unified social credit code to the fields it inherits from Entity.
 */
package kd.bos.usercenter.sdk.model;

public class Tenant extends Entity {
    private String uniformSocialCreditCode; // 统一社会信用代码

    public String getUniformSocialCreditCode() {
        return uniformSocialCreditCode;
    }

    public void setUniformSocialCreditCode(String uniformSocialCreditCode) {
        this.uniformSocialCreditCode = uniformSocialCreditCode;
    }
}
