/*
 * Holds the endpoint paths the user-center SDK calls, as constants that any class can refer to.
 * Paths without a leading slash are relative to USERCENTER_URL, which ends with a slash, so they
 * can be appended to it directly. Several paths contain %s placeholders that String.format must
 * fill before the path is used, and the product credential path needs two arguments. The LLM paths
 * start with a slash instead and go after the proxy base.
 */
package kd.bos.usercenter.sdk.constants;

/**
 * Fields of an interface are implicitly public static final, so every value here is a compile-time
 * constant.
 */
public interface UserCenterSdkConstant {
    /**
     * Base for the relative paths below; because it has a trailing slash, no separator is needed
     * when a path is joined to it.
     */
    String USERCENTER_URL = "https://usercenter-test.example:1026/devdatacloud_test/";
    /**
     * 获取用户代代理人数据
     */
    String INTERFACE_GETUSERAGENTS = "kapi/v3/secm/iga/perm/getUserAgents";
    /**
     * 验证用户代理人权限
     */
    String INTERFACE_CHECKUSERAGENTPERM = "kapi/v3/secm/iga/perm/checkUserAgentPerm";
    /**
     * 获取用户代理人组织数据
     */
    String INTERFACE_GETHASPERMUSEDORGS = "kapi/v3/secm/iga/perm/getHasPermUsedOrgs";
    /**
     * 获取用户代理人许可信息
     */
    String INTERFACE_GETUSERAGENTLICENSE = "kapi/v3/secm/iga/licenses/user";
    /**
     * 验证用户代理人许可
     */
    String INTERFACE_CHECKUSERAGENTLICENSE = "kapi/v3/secm/iga/license/%s/user";
    /**
     * 获取代理人许可总数
     */
    String INTERFACE_GETAGENTLICENSETOTALNUMBER = "kapi/v3/secm/iga/license/%s/count";
    /**
     * 获取代理人许可剩余数
     */
    String INTERFACE_GETAGENTLICENSEREMAINNUMBER = "kapi/v3/secm/iga/license/%s/remain";
    /**
     * 更新代理人许可已分配数
     */
    String INTERFACE_UPDATAAGENTLICENSEASSINGCOUNT = "kapi/v3/secm/iga/license/%s/update";
    /**
     * 获取产品线许可信息
     */
    String INTERFACE_GETLICENSEPRODUCTINFO = "kapi/v3/secm/iga/license/productinfo";
    /**
     * 获取许可分组信息
     */
    String INTERFACE_GETLICENSEGROUPINFO = "kapi/v3/secm/iga/license/groupinfo";

    /**
     * 通过应用内票据换取产品实例
     */
    String INTERFACE_OAUTH_ACCESS_TOKEN = "kapi/v3/oauth/access_token";
    /**
     * 获取当前用户
     */
    String INTERFACE_GETCURRENTUSER = "kapi/v3/base/iga/user/getCurrentUser";
    /**
     * 获取当前实例的租户信息
     */
    String INTERFACE_GETCURRENTTENANT = "kapi/v3/base/iga/instance/getCurrentTenant";
    /**
     * 获取当前实例的产品线信息
     */
    String INTERFACE_GETCURRENTPRODUCT = "kapi/v3/base/iga/instance/getCurrentProduct";
    /**
     * 获取当前实例的代理人信息
     */
    String INTERFACE_GETCURRENTAGENT = "kapi/v3/base/iga/instance/getCurrentAgent";
    /**
     * 反向代理云服务API资源
     */
    String INTERFACE_REDIRECTION = "kapi/v3/base/iga/api/redirection/list";
    /**
     * 获取产品凭证
     */
    String INTERFACE_GETPRODUCTCREDENTIAL = "kapi/v3/secm/iga/%s/cred/%s";
    /**
     * LLM服务对接
     */
    String INTERFACE_GETLLMSECRET = "kapi/v3/secm/iga/llm/getLLMSecret";

    // 代理服务地址
    String LLM_PROXY_URL = "https://llm-proxy.example/proxy";
    /**
     * Unlike the user-center paths, this starts with a slash, so it fits after LLM_PROXY_URL,
     * which has no trailing slash.
     */
    String INTERFACE_LLM_CHAT_COMPLETIONS = "/v1/chat/completions";
    String INTERFACE_LLM_EMBEDDINGS = "/v1/embeddings";
    String INTERFACE_LLM_RERANK = "/v1/knowledge/service/rerank";
}
