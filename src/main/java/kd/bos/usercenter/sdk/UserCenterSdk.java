/*
 * Wraps the user center's HTTP endpoints and an LLM proxy as static calls. Each user-center method
 * builds a query or JSON parameter map and puts the caller's token in the accessToken header. It
 * resolves the URL through getUserCenterUrl and hands both to HttpUtils, which returns a
 * UserCenterSdkResult. A result that is not successful is logged at info and turned into a neutral
 * value (an empty collection, false, 0, an empty object or null), while a thrown exception is
 * logged and rethrown wrapped in RuntimeException. The token methods and the LLM proxy methods
 * follow their own patterns, described at each.
 */
package kd.bos.usercenter.sdk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.usercenter.sdk.constants.UserCenterSdkConstant;
import kd.bos.usercenter.sdk.model.Agent;
import kd.bos.usercenter.sdk.model.AgentInstance;
import kd.bos.usercenter.sdk.model.AuthParam;
import kd.bos.usercenter.sdk.model.BaseEntity;
import kd.bos.usercenter.sdk.model.LicenseGroup;
import kd.bos.usercenter.sdk.model.Product;
import kd.bos.usercenter.sdk.model.ProductCredential;
import kd.bos.usercenter.sdk.model.ProductInstance;
import kd.bos.usercenter.sdk.model.RedirectionApi;
import kd.bos.usercenter.sdk.model.Tenant;
import kd.bos.usercenter.sdk.model.TokenResult;
import kd.bos.usercenter.sdk.model.User;
import kd.bos.usercenter.sdk.model.UserCenterSdkResult;
import kd.bos.usercenter.sdk.model.UserQueryParam;
import kd.bos.usercenter.sdk.model.llm.StreamCallback;
import kd.bos.usercenter.sdk.utils.HttpUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCenterSdk {

    private static final Logger log = LoggerFactory.getLogger(UserCenterSdk.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 获取用户中心的接口地址
     * @param interfaceStr 接口路径
     */
    private static String getUserCenterUrl(String interfaceStr) {
        try {

            // The base is read from the USERCENTER_URL system property on every call, so a change
            // to it applies to the next request; when it is unset or empty, the built-in default
            // is used.
            String userCenterUrl = System.getProperty("USERCENTER_URL");
            if (userCenterUrl == null|| userCenterUrl.length() ==0) {
                userCenterUrl = "https://usercenter.example:1026/devdatacloud_test/";
            }
            // This is plain concatenation, and the interface paths have no leading slash, so the
            // base must end with '/': a base ending in / joined with
            // kapi/v3/secm/iga/perm/getUserAgents gives one continuous path.
            String url = userCenterUrl + interfaceStr;
            log.info("获取用户中心的接口url:{}", url);
            return url;
        } catch (Exception e) {
            log.error("获取用户中心的接口url失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取用户有权限使用的智能体列表
     */
    public static List<Agent> getUserAgents(String token) {
        // Defaults the locale to zh_CN and delegates, so both overloads share one request path.
        String localeid = "zh_CN";
        return getUserAgents(token, localeid);
    }

    /**
     * 获取用户有权限使用的智能体列表
     */
    public static List<Agent> getUserAgents(String token, String localeid) {
        try {
            // The null params map below means no query string; the locale travels in the localeid
            // header instead.
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", token);
            headers.put("localeid", localeid);
            // The anonymous TypeReference keeps the generic List<Agent> type, so HttpUtils can
            // bind each element as an Agent.
            UserCenterSdkResult<List<Agent>> sdkResult = HttpUtils.get(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_GETUSERAGENTS), null, headers, new TypeReference<List<Agent>>() {});
            if (sdkResult.isSuccess()) {
                return sdkResult.getData();
            }
            log.info("（用户中心）获取用户有权使用的智能体, code:{}, message:{}", sdkResult.getCode(), sdkResult.getMessage());
            // A non-success result yields a new empty list rather than null, so callers can
            // iterate without a check; exceptions surface instead as RuntimeException from the
            // catch below.
            return new ArrayList<>(0);
        } catch (Exception e) {
            log.error("（用户中心）获取用户有权使用的智能体，失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 验证用户是否具有某智能体权限
     */
    public static boolean checkUserAgentPerm(String token, String agentNum, String permItemId) {
        try {
            // agentNum and permItemId are sent as query parameters; the answer is true only when
            // the server reports success and its data is true.
            Map<String, String> params = new HashMap<>();
            params.put("agentNum", agentNum);
            params.put("permItemId", permItemId);
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", token);
            // Passes a plain Class rather than a TypeReference, since Boolean has no generic type
            // to capture.
            UserCenterSdkResult<Boolean> sdkResult = HttpUtils.get(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_CHECKUSERAGENTPERM), params, headers, Boolean.class);
            if (sdkResult.isSuccess()) {
                return sdkResult.getData();
            }
            log.info("（用户中心）验证用户是否具有某智能体权限, code:{}, message:{}", sdkResult.getCode(), sdkResult.getMessage());
            // Any non-success answer is reported as no permission, which is the same value as a
            // real denial.
            return false;
        } catch (Exception e) {
            log.error("（用户中心）验证用户是否具有某智能体权限，失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取用户有权限使用的组织
     */
    public static Set<BaseEntity> getHasPermUsedOrgs(String token, String agentNum, String permItemId) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("agentNum", agentNum);
            params.put("permItemId", permItemId);
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", token);
            UserCenterSdkResult<Set<BaseEntity>> sdkResult = HttpUtils.get(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_GETHASPERMUSEDORGS), params, headers, new TypeReference<Set<BaseEntity>>() {});
            if (sdkResult.isSuccess()) {
                return sdkResult.getData();
            }
            log.info("（用户中心）获取用户有权使用的组织, code:{}, message:{}", sdkResult.getCode(), sdkResult.getMessage());
            // A non-success answer gives an empty set, never null.
            return new HashSet<>(0);
        } catch (Exception e) {
            log.error("（用户中心）获取用户有权使用的组织，失败", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取用户有许可的智能体列表
     */
    public static List<Agent> getUserAgentLicense(String token) {
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", token);
            // Same shape as getUserAgents, but against the licenses endpoint and with no localeid
            // header.
            UserCenterSdkResult<List<Agent>> sdkResult = HttpUtils.get(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_GETUSERAGENTLICENSE), null, headers, new TypeReference<List<Agent>>() {});
            if (sdkResult.isSuccess()) {
                return sdkResult.getData();
            }
            log.info("获取用户有许可的智能体失败, code:{}, message:{}", sdkResult.getCode(), sdkResult.getMessage());
            return new ArrayList<>(0);
        } catch (Exception e) {
            log.error("获取用户有许可使用的智能体失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 验证用户是否具有某智能体许可
     */
    public static boolean checkUserAgentLicense(String token, String agentNum, String licenseCode) {
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", token);
            Map<String, String> params = new HashMap<>(8);
            params.put("agentNum", agentNum);
            // licenseCode fills %s after the base URL has been joined: licenseCode L01 turns
            // kapi/v3/secm/iga/license/%s/user into .../license/L01/user, while agentNum stays a
            // query parameter.
            UserCenterSdkResult<Boolean> sdkResult = HttpUtils.get(String.format(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_CHECKUSERAGENTLICENSE), licenseCode), params, headers, new TypeReference<Boolean>() {});
            if (sdkResult.isSuccess()) {
                return sdkResult.getData();
            }
            log.info("验证用户是否具有某智能体许可失败, code:{}, message:{}", sdkResult.getCode(), sdkResult.getMessage());
            return false;
        } catch (Exception e) {
            log.error("验证用户是否具有某智能体许可失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取指定许可分组的总数
     */
    public static int getTotalNumber(String token, String agentNum, String licenseCode) {
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", token);
            Map<String, String> params = new HashMap<>(8);
            params.put("agentNum", agentNum);
            // Same path pattern as the license check, ending in /count; a non-success answer
            // returns 0, which callers cannot tell apart from a real total of zero.
            UserCenterSdkResult<Integer> sdkResult = HttpUtils.get(String.format(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_GETAGENTLICENSETOTALNUMBER), licenseCode), params, headers, new TypeReference<Integer>() {});
            if (sdkResult.isSuccess()) {
                return sdkResult.getData();
            }
            log.info("获取指定许可分组的总数失败, code:{}, message:{}", sdkResult.getCode(), sdkResult.getMessage());
            return 0;
        } catch (Exception e) {
            log.error("获取指定许可分组的总数失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取指定许可分组的剩余数量
     */
    public static int getRemainNumber(String token, String agentNum, String licenseCode) {
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", token);
            Map<String, String> params = new HashMap<>(8);
            params.put("agentNum", agentNum);
            // Ending in /remain; on a non-success answer 0 is returned, the same value as a group
            // with nothing left.
            UserCenterSdkResult<Integer> sdkResult = HttpUtils.get(String.format(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_GETAGENTLICENSEREMAINNUMBER), licenseCode), params, headers, new TypeReference<Integer>() {});
            if (sdkResult.isSuccess()) {
                return sdkResult.getData();
            }
            log.info("获取指定许可分组的剩余数量失败, code:{}, message:{}", sdkResult.getCode(), sdkResult.getMessage());
            return 0;
        } catch (Exception e) {
            log.error("获取指定许可分组的剩余数量失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 回写许可分组中已占用的数量
     */
    public static boolean updateLicGroupAssignCount(String token, String agentNum, String licenseCode, int count) {
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", token);
            // The map holds Objects so that count goes into the POST body as a JSON number: count
            // 5 for agent A1 posts the fields count 5 and agentNum "A1".
            Map<String, Object> params = new HashMap<>(8);
            params.put("count", count);
            params.put("agentNum", agentNum);
            UserCenterSdkResult<Boolean> sdkResult = HttpUtils.postJson(String.format(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_UPDATAAGENTLICENSEASSINGCOUNT), licenseCode), params, headers, new TypeReference<Boolean>(){});
            if (sdkResult.isSuccess()) {
                return sdkResult.getData();
            }
            log.info("反写许可分组占用数量失败, code:{}, message:{}", sdkResult.getCode(), sdkResult.getMessage());
            return false;
        } catch (Exception e) {
            log.error("反写许可分组占用数量失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取许可产品信息
     */
    public static Product getProductInfo(String token) {
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", token);
            UserCenterSdkResult<Product> sdkResult = HttpUtils.get(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_GETLICENSEPRODUCTINFO), null, headers, new TypeReference<Product>() {});
            if (sdkResult.isSuccess()) {
                return sdkResult.getData();
            }
            log.info("获取许可产品信息失败, code:{}, message:{}", sdkResult.getCode(), sdkResult.getMessage());
            // A non-success answer returns a fresh Product with default fields, never null.
            return new Product();
        } catch (Exception e) {
            log.error("获取许可产品信息失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取access_token
     */
    public static TokenResult getAccessToken(AuthParam authParam) throws JsonProcessingException {
        // These four entries are always put, null values included; they form the JSON body of the
        // token request.
        Map<String, Object> params = new HashMap<>(8);
        params.put("grant_type", authParam.getGrantType());
        params.put("ticket", authParam.getTicket());
        params.put("iga_client_id", authParam.getIgaClientId());
        params.put("source_platform", authParam.getSourcePlatform());
        // instanceAccountId is added only when it has non-blank text: null or "  " is skipped, and
        // " A1 " is sent untrimmed.
        if(authParam.getInstanceAccountId() != null && !"".equals(authParam.getInstanceAccountId().trim())){
            params.put("instanceAccountId", authParam.getInstanceAccountId());
        }
        // The header map stays empty, because this call is what obtains the access token.
        Map<String, String> headers = new HashMap<>(8);
        // This overload hands back the raw response text as data, which is parsed below instead of
        // being bound to a type.
        UserCenterSdkResult<String> result = HttpUtils.postJson(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_OAUTH_ACCESS_TOKEN), params, headers);
        TokenResult tokenResult = new TokenResult();
        if(result.isSuccess()){
            // Reading into a HashMap gives untyped values, and concatenating each with "" turns it
            // into text, so an absent key becomes the text null.
            Map<String, Object> data = objectMapper.readValue(result.getData(), HashMap.class);
            tokenResult.setAccessToken(data.get("access_token") + "");
            tokenResult.setErrorCode(data.get("error_code") + "");
            // A missing expires_in, as in a refusal, leaves 0; one that is not integral makes
            // Integer.parseInt throw NumberFormatException, and this method has no catch, so that
            // exception, like JsonProcessingException, reaches the caller unwrapped.
            tokenResult.setExpiresIn(data.get("expires_in") == null ? 0 : Integer.parseInt(data.get("expires_in") + ""));
            tokenResult.setRefreshToken(data.get("refresh_token") + "");
            // Only an error_code of "0" counts as success; any other text, including "null" from a
            // missing key, copies error_message into the message.
            if(!"0".equals(tokenResult.getErrorCode())){
                tokenResult.setMessage(data.get("error_message") + "");
            }
        } else {
            // When the request itself fails, only the message is set and the token fields keep
            // their defaults.
            tokenResult.setMessage(result.getMessage());
        }
        return tokenResult;
    }

    /**
     * 获取许可分组信息
     */
    public static List<LicenseGroup> getGroupInfo(String token, String agentNum, List<String> licenseCode) {
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", token);
            Map<String, Object> params = new HashMap<>(8);
            // licenseCode is a list, sent as a JSON array in the POST body alongside agentNum.
            params.put("licenseCode", licenseCode);
            params.put("agentNum", agentNum);
            UserCenterSdkResult<List<LicenseGroup>> sdkResult = HttpUtils.postJson(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_GETLICENSEGROUPINFO), params, headers, new TypeReference<List<LicenseGroup>>() {});
            if (sdkResult.isSuccess()) {
                return sdkResult.getData();
            }
            log.info("获取许可分组信息失败, code:{}, message:{}", sdkResult.getCode(), sdkResult.getMessage());
            return new ArrayList<>(0);
        } catch (Exception e) {
            log.error("获取许可分组信息失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取产品凭证信息
     */
    public static ProductCredential getProductCredential(String token, String appType, String accountID) {
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", token);
            // The two placeholders are filled in order, appType then accountID: X and 100 give
            // .../iga/X/cred/100. Unlike most reads, a non-success answer returns null here, so
            // callers must check for it.
            UserCenterSdkResult<ProductCredential> sdkResult = HttpUtils.get(String.format(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_GETPRODUCTCREDENTIAL), appType, accountID), null, headers, new TypeReference<ProductCredential>() {});
            if (sdkResult.isSuccess()) {
                return sdkResult.getData();
            }
            log.info("获取产品凭证信息失败, code:{}, message:{}", sdkResult.getCode(), sdkResult.getMessage());
            return null;
        } catch (Exception e) {
            log.error("获取产品凭证信息失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取当前登录用户信息
     */
    public static UserCenterSdkResult<User> getCurrentUser(String token) {
        // Returns the whole result rather than unwrapping it, which leaves success handling to the
        // caller.
        return get(User.class, UserCenterSdkConstant.INTERFACE_GETCURRENTUSER, token);
    }

    /**
     * 获取当前用户所属租户信息
     */
    public static UserCenterSdkResult<Tenant> getCurrentTenant(String token) {
        return get(Tenant.class, UserCenterSdkConstant.INTERFACE_GETCURRENTTENANT, token);
    }

    /**
     * 获取当前用户所使用的产品信息
     */
    public static UserCenterSdkResult<ProductInstance> getCurrentProduct(String token, boolean isQueryTenant) {
        Map<String, String> customParams = new HashMap<>(4);
        // The flag travels as the text true or false in the query string.
        customParams.put("isQueryTenant", Boolean.toString(isQueryTenant));
        return get(ProductInstance.class, UserCenterSdkConstant.INTERFACE_GETCURRENTPRODUCT, token, customParams);
    }

    /**
     * 获取当前所使用的智能体信息
     */
    public static UserCenterSdkResult<AgentInstance> getCurrentAgent(String token, String agentNumber, boolean isQueryTenant) {
        Map<String, String> customParams = new HashMap<>(4);
        customParams.put("agentNumber", agentNumber);
        customParams.put("isQueryTenant", Boolean.toString(isQueryTenant));
        return get(AgentInstance.class, UserCenterSdkConstant.INTERFACE_GETCURRENTAGENT, token, customParams);
    }

    /**
     * 根据姓名查询用户信息
     * @param queryParam 查询参数
     */
    public static UserCenterSdkResult<Map> getUsersByName(String token, UserQueryParam queryParam) {
        Map<String, String> apiParams = new HashMap<>(4);
        // The paging and filter values go into the inner apiParams map unchanged, with pageNo
        // under offset and pageSize under limit.
        apiParams.put("offset", Integer.toString(queryParam.getPageNo()));
        apiParams.put("limit", Integer.toString(queryParam.getPageSize()));
        apiParams.put("with_total", Boolean.toString(queryParam.isWithTotal()));
        apiParams.put("name", queryParam.getNameFilterValue());
        // The reply is bound to a raw Map, so its keys and value types are left to the caller.
        return get(token, Map.class, RedirectionApi.GET_USERS_BY_NAME, apiParams);
    }

    private static <T> UserCenterSdkResult<T> get(String token, Class<T> responseType, RedirectionApi api, Map<String, String> apiParams) {
        // Every redirected call goes through one endpoint. The target API is named by its numeric
        // apiCode, and its own parameters are serialized by JSONObject.valueToString into a single
        // JSON string sent as apiParams. For example, apiCode 7 with name abc sends apiCode=7 and
        // apiParams={"name":"abc"}.
        Map<String, String> customParams = new HashMap<>(4);
        customParams.put("apiCode", Integer.toString(api.getApiCode()));
        customParams.put("apiParams", JSONObject.valueToString(apiParams));
        return get(responseType, UserCenterSdkConstant.INTERFACE_REDIRECTION, token, customParams);
    }

    private static <T> UserCenterSdkResult<T> get(Class<T> responseType, String api, String token) {
        // A null customParams means the request carries no query parameters.
        return get(responseType, api, token, null);
    }

    private static <T> UserCenterSdkResult<T> get(Class<T> responseType, String api, String token, Map<String, String> customParams) {
        // The URL is resolved before the try, so it is in scope for the failure log in the catch.
        String apiUrl = getUserCenterUrl(api);
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", token);
            UserCenterSdkResult<T> sdkResult = HttpUtils.get(apiUrl, customParams, headers, responseType);
            // Logged at info whether or not the result reports success; only thrown exceptions
            // reach the error branch.
            log.info(String.format("IGA平台查询接口执行成功：[%s][%s][%s]", apiUrl, customParams, sdkResult));
            return sdkResult;
        } catch (Exception e) {
            log.error(String.format("IGA平台查询接口执行失败：[%s][%s]", apiUrl, customParams), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 刷新访问令牌
     */
    public static TokenResult refreshAccessToken(String refreshToken) throws JsonProcessingException {
        Map<String, Object> params = new HashMap<>(8);
        // grant_type is fixed to refresh_token, and as with getAccessToken no accessToken header
        // is sent.
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        Map<String, String> headers = new HashMap<>(8);
        UserCenterSdkResult<String> result = HttpUtils.postJson(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_OAUTH_ACCESS_TOKEN), params, headers);
        TokenResult tokenResult = new TokenResult();
        if(result.isSuccess()){
            // Parsed the same way as in getAccessToken, but only access_token, error_code and
            // expires_in are read, so the result's refresh token stays unset.
            Map<String, Object> data = objectMapper.readValue(result.getData(), HashMap.class);
            tokenResult.setAccessToken(data.get("access_token") + "");
            tokenResult.setErrorCode(data.get("error_code") + "");
            tokenResult.setExpiresIn(data.get("expires_in") == null ? 0 : Integer.parseInt(data.get("expires_in") + ""));
            if(!"0".equals(tokenResult.getErrorCode())){
                tokenResult.setMessage(data.get("error_message") + "");
            }
        } else {
            tokenResult.setMessage(result.getMessage());
        }
        return tokenResult;
    }

    /**
     * 获取大模型服务对应的secret
     * @param agentNum 智能体编号
     */
    public static String getLLMSecret(String token, String agentNum) {
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", token);
            Map<String, String> params = new HashMap<>(8);
            params.put("agentNum", agentNum);
            UserCenterSdkResult<String> sdkResult = HttpUtils.get(String.format(getUserCenterUrl(UserCenterSdkConstant.INTERFACE_GETLLMSECRET)), params, headers, new TypeReference<String>() {});
            if (sdkResult.isSuccess()) {
                return sdkResult.getData();
            }
            log.info("获取大模型服务密钥失败, code:{}, message:{}", sdkResult.getCode(), sdkResult.getMessage());
            // A non-success answer yields an empty string rather than null.
            return "";
        } catch (Exception e) {
            log.error("获取大模型服务密钥.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取大模型服务代理URL
     */
    private static String getLlmProxyUrl() {
        // Read on every call like USERCENTER_URL; the endpoint paths appended to it start with
        // '/'.
        String llmProxyUrl = System.getProperty("LLM_PROXY_URL");
        if(llmProxyUrl == null|| llmProxyUrl.length() ==0){
            llmProxyUrl = UserCenterSdkConstant.LLM_PROXY_URL;
        }
        return llmProxyUrl;
    }

    /**
     * 对话生成（非流式）
     */
    public static String chatCompletion(String apiKey, Map<String, String> headers, Map<String, Object> params, HttpUtils.TimeoutConfig timeoutConfig) {
        try {
            String url = getLlmProxyUrl() + UserCenterSdkConstant.INTERFACE_LLM_CHAT_COMPLETIONS;
            // Null headers or params are replaced by fresh maps. Otherwise the caller's own maps
            // are changed in place, so they must be mutable and will still hold the added entries
            // after the call.
            if (headers == null) {
                headers = new HashMap<>(4);
            }
            // Authorization and Content-Type overwrite any entries of the same name that the
            // caller supplied.
            headers.put("Authorization", "Bearer " + apiKey);
            headers.put("Content-Type", "application/json");
            if (params == null) {
                params = new HashMap<>(4);
            }
            // stream is forced to false whatever the caller set, because this method returns the
            // whole reply body as one string.
            params.put("stream", false);
            // The proxy's reply body is returned as raw text, without parsing or any success check
            // here.
            return HttpUtils.postJsonForRawResponse(url, params, headers, timeoutConfig);
        } catch (Exception e) {
            log.error("（LLM代理服务）对话生成失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 对话生成（非流式），使用默认超时配置
     */
    public static String chatCompletion(String apiKey, Map<String, String> headers, Map<String, Object> params) {
        return chatCompletion(apiKey, headers, params, null);
    }

    /**
     * 流式对话生成，结果与异常通过回调返回
     */
    public static void streamChatCompletion(String apiKey, Map<String, String> headers, Map<String, Object> params, StreamCallback callback, HttpUtils.TimeoutConfig timeoutConfig) {
        try {
            String url = getLlmProxyUrl() + UserCenterSdkConstant.INTERFACE_LLM_CHAT_COMPLETIONS;
            if (headers == null) {
                headers = new HashMap<>(4);
            }
            headers.put("Authorization", "Bearer " + apiKey);
            headers.put("Content-Type", "application/json");
            if (params == null) {
                params = new HashMap<>(4);
            }
            // stream is forced to true, and HttpUtils delivers the reply to callback.
            params.put("stream", true);
            HttpUtils.postJsonForStream(url, params, headers, callback, timeoutConfig);
        } catch (Exception e) {
            log.error("（LLM代理服务）流式对话生成失败.", e);
            // The error is not rethrown: it is logged and passed to callback.onError, so the
            // callback is the caller's only failure signal.
            callback.onError(e);
        }
    }

    /**
     * 流式对话生成，使用默认超时配置
     */
    public static void streamChatCompletion(String apiKey, Map<String, String> headers, Map<String, Object> params, StreamCallback callback) {
        streamChatCompletion(apiKey, headers, params, callback, null);
    }

    /**
     * 文本向量化
     */
    public static String createEmbedding(String apiKey, Map<String, String> headers, Map<String, Object> params, HttpUtils.TimeoutConfig timeoutConfig) {
        try {
            String url = getLlmProxyUrl() + UserCenterSdkConstant.INTERFACE_LLM_EMBEDDINGS;
            if (headers == null) {
                headers = new HashMap<>(4);
            }
            headers.put("Authorization", "Bearer " + apiKey);
            headers.put("Content-Type", "application/json");
            // Unlike the chat methods, params is passed as given: no stream flag is added, and a
            // null map goes to HttpUtils unchanged.
            return HttpUtils.postJsonForRawResponse(url, params, headers, timeoutConfig);
        } catch (Exception e) {
            log.error("（LLM代理服务）文本向量化失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 文本向量化，使用默认超时配置
     */
    public static String createEmbedding(String apiKey, Map<String, String> headers, Map<String, Object> params) {
        return createEmbedding(apiKey, headers, params, null);
    }

    /**
     * 知识库重排序
     */
    public static String rerank(String apiKey, Map<String, String> headers, Map<String, Object> params, HttpUtils.TimeoutConfig timeoutConfig) {
        try {
            // Same header handling as createEmbedding, against the rerank path, with params again
            // passed untouched.
            String url = getLlmProxyUrl() + UserCenterSdkConstant.INTERFACE_LLM_RERANK;
            if (headers == null) {
                headers = new HashMap<>(4);
            }
            headers.put("Authorization", "Bearer " + apiKey);
            headers.put("Content-Type", "application/json");
            return HttpUtils.postJsonForRawResponse(url, params, headers, timeoutConfig);
        } catch (Exception e) {
            log.error("（LLM代理服务）知识库重排序失败.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 知识库重排序，使用默认超时配置
     */
    public static String rerank(String apiKey, Map<String, String> headers, Map<String, Object> params) {
        // Delegates with a null timeoutConfig; the caller's headers map is still changed in place
        // by the four-argument form.
        return rerank(apiKey, headers, params, null);
    }
}
