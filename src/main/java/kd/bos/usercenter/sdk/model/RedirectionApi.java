/*
 * Lists the cloud-service APIs that can be reached by redirection. Each entry ties a numeric code
 * to a relative path and to a flag saying whether its response data should be parsed. Callers look
 * up an entry by its code through of.
 */
package kd.bos.usercenter.sdk.model;

public enum RedirectionApi {
    /**
     * 根据用户名查询用户
     */
    GET_USERS_BY_NAME(1, "kapi/v3/base/iga/erp/users", false);

    // 接口编码
    private int apiCode;
    // 接口路径
    private String apiUrl;
    // 是否对返回值进行解析
    private boolean parseResponseData;

    RedirectionApi(int apiCode, String apiUrl, boolean isParseResponseData) {
        this.apiCode = apiCode;
        this.apiUrl = apiUrl;
        this.parseResponseData = isParseResponseData;
    }

    public int getApiCode() {
        return apiCode;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public boolean isParseResponseData() {
        return parseResponseData;
    }

    /**
     * Scans values() in declaration order and returns null for an unknown code, so callers must
     * check the result; if two codes were equal, the first one declared would win.
     */
    public static RedirectionApi of(int apiCode) {
        for (RedirectionApi apiEnum : RedirectionApi.values()) {
            if (apiEnum.getApiCode() == apiCode) return apiEnum;
        }
        return null;
    }
}
