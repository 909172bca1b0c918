/*
 * Wraps one shared, pooled Apache HttpClient to call JSON HTTP endpoints and turn their replies
 * into UserCenterSdkResult values, plain strings or streamed chunks. The public get, postJson,
 * postForm, putJson and delete methods only build the request (query string, JSON body or form
 * body) and pass it to a private executor. That executor copies headers, may swap in per-request
 * timeouts, reads the whole body as UTF-8, checks the status, and then either maps the body with
 * the shared ObjectMapper or returns it raw. The client and the mapper are built once in the
 * static block and shared by all threads, while postJsonForStream alone opens and closes its own
 * client on each call. Failures reach the caller in one of three ways, depending on the path: a
 * fail result, a RuntimeException, or the stream callback's onError.
 */
package kd.bos.usercenter.sdk.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.usercenter.sdk.model.UserCenterSdkResult;
import kd.bos.usercenter.sdk.model.llm.StreamCallback;
import kd.bos.usercenter.sdk.model.llm.StreamChunk;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * Every call uses this mapper, both to serialize request bodies and to map responses. It is
     * configured in the static block before any method can run.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Every executor except the streaming one reuses this pooled client. It is never closed here,
     * so its pool and its eviction thread last as long as the class.
     */
    private static final CloseableHttpClient httpClient;

    // 默认三种超时时间
    private static final int DEFAULT_CONN_REQUEST_TIMEOUT = 3000;
    /**
     * All values are milliseconds: 3 s to lease a pooled connection, 5 s to open a socket, and 15
     * s of silence between reads before a request fails. They apply whenever a caller passes no
     * TimeoutConfig.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;
    private static final int DEFAULT_SOCKET_TIMEOUT = 15000;

    static {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // The pool allows at most 50 open connections overall and 20 to any one host. A 21st
        // concurrent call to the same host waits for a lease for up to the 3 s connection request
        // timeout, then fails.
        connectionManager.setMaxTotal(50);
        connectionManager.setDefaultMaxPerRoute(20);

        connectionManager.closeIdleConnections(60, TimeUnit.SECONDS);

        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(DEFAULT_CONN_REQUEST_TIMEOUT)
                .setConnectTimeout(DEFAULT_CONNECT_TIMEOUT)
                .setSocketTimeout(DEFAULT_SOCKET_TIMEOUT)
                .build();

        // evictIdleConnections starts a background thread that drops connections idle for more
        // than 60 s, so later calls are not handed stale pooled sockets.
        httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(defaultRequestConfig)
                .evictIdleConnections(60, TimeUnit.SECONDS)
                .build();

        // Responses may carry fields the target type lacks; for example, {"id":1,"extra":2} maps
        // into a type that has only id.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * A static-only utility, so no instances can be created.
     */
    private HttpUtils() {
    }

    // === GET 请求 ===
    public static <T> UserCenterSdkResult<T> get(String url, Map<String, String> params, Map<String, String> headers, Class<T> responseType) {
        // A null TimeoutConfig keeps the client-wide defaults.
        return get(url, params, headers, responseType, null);
    }

    // === GET 请求（带独立超时） ===
    public static <T> UserCenterSdkResult<T> get(String url, Map<String, String> params, Map<String, String> headers,
                                                 Class<T> responseType, TimeoutConfig timeoutConfig) {
        try {
            // URIBuilder keeps any query string already in url and appends each entry, encoding it
            // when build() runs; a url ending in ?a=1 with params {b:x} ends in ?a=1&b=x.
            URIBuilder uriBuilder = new URIBuilder(url);
            if (params != null && !params.isEmpty()) {
                params.forEach(uriBuilder::addParameter);
            }
            URI uri = uriBuilder.build();
            HttpGet httpGet = new HttpGet(uri);
            return execute(httpGet, headers, timeoutConfig, responseType);
        } catch (Exception e) {
            // Every failure reaches the caller as an unchecked RuntimeException, including a
            // URISyntaxException from a bad url and anything execute throws. Non-2xx replies
            // instead come back as a fail result.
            throw new RuntimeException(e);
        }
    }

    // === POST 请求（JSON Body） ===
    public static <T> UserCenterSdkResult<T> postJson(String url, Map<String, Object> params, Map<String, String> headers, Class<T> responseType) {
        return postJson(url, params, headers, responseType, null);
    }

    // === POST 请求（带独立超时） ===
    public static <T> UserCenterSdkResult<T> postJson(String url, Map<String, Object> params, Map<String, String> headers,
                                                      Class<T> responseType, TimeoutConfig timeoutConfig) {
        HttpPost httpPost = new HttpPost(url);
        try {
            // Null or empty params send the POST with no body at all rather than {}. Otherwise the
            // map is serialized to JSON and sent with the application/json content type.
            if (params != null && !params.isEmpty()) {
                String jsonBody = objectMapper.writeValueAsString(params);
                httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
            }
            return execute(httpPost, headers, timeoutConfig, responseType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // === POST 请求（表单） ===
    public static <T> UserCenterSdkResult<T> postForm(String url, Map<String, String> params, Class<T> responseType) {
        HttpPost httpPost = new HttpPost(url);
        try {
            List<NameValuePair> formParams = new ArrayList<>();
            if (params != null && !params.isEmpty()) {
                params.forEach((key, value) -> formParams.add(new BasicNameValuePair(key, value)));
            }
            // The entity is set even when there are no params, so an empty form body is always
            // sent, encoded as UTF-8 key=value pairs joined by &.
            httpPost.setEntity(new UrlEncodedFormEntity(formParams, StandardCharsets.UTF_8));
            // Sent with no extra headers and with the client's default timeouts.
            return execute(httpPost, null, null, responseType);
        } catch (Exception e) {
            // This catch also covers execute. So a network error, or a 2xx body that is not a JSON
            // object, comes back as this same 400 fail result instead of being thrown, unlike the
            // other verbs.
            log.error("表单参数处理失败", e);
            return UserCenterSdkResult.fail(400,"Form_parameter_error:"+e.getMessage());
        }
    }

    // === PUT 请求（JSON Body） ===
    public static <T> UserCenterSdkResult<T> putJson(String url, Map<String, Object> params, Class<T> responseType) {
        HttpPut httpPut = new HttpPut(url);
        try {
            if (params != null && !params.isEmpty()) {
                String jsonBody = objectMapper.writeValueAsString(params);
                httpPut.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
            }
            // Like postForm, PUT and DELETE accept no headers or TimeoutConfig, so they always run
            // with the pool defaults.
            return execute(httpPut, null, null, responseType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // === DELETE 请求 ===
    public static <T> UserCenterSdkResult<T> delete(String url, Map<String, String> params, Class<T> responseType) {
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            if (params != null && !params.isEmpty()) {
                params.forEach(uriBuilder::addParameter);
            }
            HttpDelete httpDelete = new HttpDelete(uriBuilder.build());
            return execute(httpDelete, null, null, responseType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // === 统一执行请求（支持超时配置） ===
    private static <T> UserCenterSdkResult<T> execute(HttpRequestBase request, Map<String, String> headers,
                                                      TimeoutConfig timeoutConfig, Class<T> responseType) {
        // The Class-typed calls all use this core. It applies headers and optional timeouts, sends
        // the request, checks the status, unwraps the envelope, and then has Jackson map the body
        // into responseType.
        try {
            // 设置请求头
            if (headers != null && !headers.isEmpty()) {
                // setHeader replaces any header of the same name already on the request.
                headers.forEach(request::setHeader);
            }

            // 应用临时超时
            if (timeoutConfig != null) {
                // A per-request RequestConfig replaces the client default as a whole, so all three
                // values come from timeoutConfig. For HttpClient, a zero means no timeout.
                RequestConfig customConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(timeoutConfig.getConnectionRequestTimeoutMs())
                        .setConnectTimeout(timeoutConfig.getConnectTimeoutMs())
                        .setSocketTimeout(timeoutConfig.getSocketTimeoutMs())
                        .build();
                request.setConfig(customConfig);
            }

            // Try-with-resources closes the response; because the body is already consumed, this
            // returns the connection to the pool.
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // The body is read fully as UTF-8 before the status check, so error text can be
                // logged and returned. A missing entity becomes an empty string.
                String responseBody = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
                EntityUtils.consume(entity);

                // Any 2xx passes. For example, 201 goes on to parsing, while 302 or 500 returns
                // fail with the status code and the raw body.
                if (statusCode < 200 || statusCode >= 300) {
                    log.warn("HTTP请求失败: URL={}, 状态码={}, 响应={}", request.getURI(), statusCode, responseBody);
                    return UserCenterSdkResult.fail(statusCode,"HTTP_request_failed:"+responseBody);
                }

                 // 如果类似 {"code":0,"msg":"","data":{"data":"OK"}}  需要将实际的值给到T
                JSONObject responseBodyJson = new JSONObject(responseBody);
                // The body must be a JSON object here; an empty body, an array or plain text makes
                // the JSONObject constructor above throw, which surfaces as a RuntimeException.
                // Only a nested object that has its own data key is unwrapped:
                // {"code":0,"data":{"data":{"id":7}}} leaves {"id":7} to be mapped. If data is
                // absent, is not an object, or has no inner data key, the whole original body is
                // mapped instead.
                if (responseBodyJson.has("data")) {
                    Object dataValue = responseBodyJson.get("data");
                    if (dataValue instanceof JSONObject) {
                        // 如果data是一个JSONObject，则将responseBody更新为data的值
                        JSONObject dataJson = (JSONObject) dataValue;
                        if (dataJson.has("data")) {
                            // valueToString yields the inner value's JSON text, a string quoted,
                            // which readValue then parses.
                            responseBody = JSONObject.valueToString(dataJson.get("data"));
                        }                    }
                }


                // Jackson maps whatever text is left. With unknown properties allowed, envelope
                // fields such as code and msg are ignored when the whole body is mapped.
                T data = objectMapper.readValue(responseBody, responseType);
                return UserCenterSdkResult.success(data);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    // === 超时配置类 ===
    public static class TimeoutConfig {
        /**
         * An immutable holder for the three timeouts in milliseconds, which the executors apply in
         * place of the client defaults. postJsonForStream reads only the connect and socket
         * values.
         */
        private final int connectionRequestTimeoutMs;
        private final int connectTimeoutMs;
        private final int socketTimeoutMs;

        public TimeoutConfig(int connectionRequestTimeoutMs, int connectTimeoutMs, int socketTimeoutMs) {
            this.connectionRequestTimeoutMs = connectionRequestTimeoutMs;
            this.connectTimeoutMs = connectTimeoutMs;
            this.socketTimeoutMs = socketTimeoutMs;
        }

        public int getConnectionRequestTimeoutMs() {
            return connectionRequestTimeoutMs;
        }

        public int getConnectTimeoutMs() {
            return connectTimeoutMs;
        }

        public int getSocketTimeoutMs() {
            return socketTimeoutMs;
        }
    }

    // =============== 支持 TypeReference 的方法 ===============

    public static <T> UserCenterSdkResult<T> get(String url, Map<String, String> params, Map<String, String> headers,
                                                 TypeReference<T> typeReference) {
        // Delegates with null timeouts. The TypeReference overloads let generic targets such as
        // List<Foo> be mapped, which a Class object cannot express.
        return get(url, params, headers, typeReference, null);
    }

    public static <T> UserCenterSdkResult<T> get(String url, Map<String, String> params, Map<String, String> headers,
                                                 TypeReference<T> typeReference, TimeoutConfig timeoutConfig) {
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            if (params != null && !params.isEmpty()) {
                params.forEach(uriBuilder::addParameter);
            }
            URI uri = uriBuilder.build();
            HttpGet httpGet = new HttpGet(uri);
            return executeWithTypeReference(httpGet, headers, timeoutConfig, typeReference);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> UserCenterSdkResult<T> postJson(String url, Map<String, Object> params, Map<String, String> headers,
                                                      TypeReference<T> typeReference) {
        return postJson(url, params, headers, typeReference, null);
    }

    public static <T> UserCenterSdkResult<T> postJson(String url, Map<String, Object> params, Map<String, String> headers,
                                                      TypeReference<T> typeReference, TimeoutConfig timeoutConfig) {
        HttpPost httpPost = new HttpPost(url);
        try {
            if (params != null && !params.isEmpty()) {
                String jsonBody = objectMapper.writeValueAsString(params);
                httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
            }
            return executeWithTypeReference(httpPost, headers, timeoutConfig, typeReference);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> UserCenterSdkResult<T> executeWithTypeReference(HttpRequestBase request, Map<String, String> headers,
                                                                       TimeoutConfig timeoutConfig, TypeReference<T> typeReference) {
        // Follows the same flow as the Class-based execute, with one difference after a 2xx
        // status. A top-level data value that is not a JSON object is returned directly instead of
        // being mapped.
        try {
            if (headers != null && !headers.isEmpty()) {
                headers.forEach(request::setHeader);
            }

            if (timeoutConfig != null) {
                RequestConfig customConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(timeoutConfig.getConnectionRequestTimeoutMs())
                        .setConnectTimeout(timeoutConfig.getConnectTimeoutMs())
                        .setSocketTimeout(timeoutConfig.getSocketTimeoutMs())
                        .build();
                request.setConfig(customConfig);
            }

            try (CloseableHttpResponse response = httpClient.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                String responseBody = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
                EntityUtils.consume(entity);

                if (statusCode < 200 || statusCode >= 300) {
                    log.warn("HTTP请求失败: URL={}, 状态码={}, 响应={}", request.getURI(), statusCode, responseBody);
                    return UserCenterSdkResult.fail(statusCode, "HTTP_request_failed:" + responseBody);
                }
                JSONObject responseBodyJson = new JSONObject(responseBody);
                if (responseBodyJson.has("data")) {
                    Object dataValue = responseBodyJson.get("data");


                    // Here a string, number, boolean, JSONArray or the org.json NULL marker under
                    // data is returned as it is. The cast is unchecked because of erasure, so a
                    // mismatch with T only shows up as a ClassCastException where the caller uses
                    // the value. For example, {"data":"OK"} gives success("OK").
                    if (!(dataValue instanceof JSONObject)) {
                        // 如果data不是JSONObject，则直接返回data的值
                        T data = (T) dataValue;
                        return UserCenterSdkResult.success(data);

                    }

                    // This is always true when reached, because the branch above returned for
                    // every other type.
                    if (dataValue instanceof JSONObject) {
                        // 如果data是一个JSONObject，则将responseBody更新为data的值
                        JSONObject dataJson = (JSONObject) dataValue;
                        if (dataJson.has("data")) {
                            responseBody = JSONObject.valueToString(dataJson.get("data"));
                        }                    }
                }

                // This receives the whole body when data is absent or the inner object has no data
                // key; otherwise it receives the inner data text.
                T data = objectMapper.readValue(responseBody, typeReference);
                return UserCenterSdkResult.success(data);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // =============== 只返回字符串的执行方法 ===============

    private static <T> UserCenterSdkResult<T> execute(HttpRequestBase request, Map<String, String> headers,
                                                      TimeoutConfig timeoutConfig) {
        // Returns the body untouched as the payload, whatever T the caller binds, so callers
        // should read it as a String. Unlike the other executors, only an exact 200 counts as
        // success; 201 or 204 yields a fail result.
        try {
            if (headers != null && !headers.isEmpty()) {
                headers.forEach(request::setHeader);
            }

            if (timeoutConfig != null) {
                RequestConfig customConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(timeoutConfig.getConnectionRequestTimeoutMs())
                        .setConnectTimeout(timeoutConfig.getConnectTimeoutMs())
                        .setSocketTimeout(timeoutConfig.getSocketTimeoutMs())
                        .build();
                request.setConfig(customConfig);
            }

            try (CloseableHttpResponse response = httpClient.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                String responseBody = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
                EntityUtils.consume(entity);

                if (statusCode != 200) {
                    log.warn("HTTP请求失败: URL={}, 状态码={}, 响应={}", request.getURI(), statusCode, responseBody);
                    return UserCenterSdkResult.fail(statusCode, "HTTP_request_failed:" + responseBody);
                }

                // The cast through the raw success(String) result is unchecked. No JSON parsing
                // happens on this path, so any body text succeeds, even text that is not JSON.
                return (UserCenterSdkResult<T>) UserCenterSdkResult.success(responseBody);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 发送 POST 请求，并将原始响应字符串包装在结果中返回。
     * 如果 HTTP 状态码不是 200，则返回失败结果。
     *
     * @param url     请求 URL
     * @param params  请求体参数（将被序列化为 JSON）
     * @param headers 请求头
     * @return 包含原始响应字符串的结果
     */
    public static <T> UserCenterSdkResult<T> postJson(String url, Map<String, Object> params, Map<String, String> headers) {
        HttpPost httpPost = new HttpPost(url);
        try {
            if (params != null && !params.isEmpty()) {
                String jsonBody = objectMapper.writeValueAsString(params);
                httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
            }
            // Goes through the string-only execute. No envelope unwrapping is done here, and the
            // headers are applied but the pool's default timeouts are kept.
            return execute(httpPost, headers, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 发送 POST 请求，并以 JSON 格式返回原始响应字符串。
     * 如果 HTTP 状态码不是 2xx，则抛出运行时异常。
     *
     * @param url     请求 URL
     * @param params  请求体参数（将被序列化为 JSON）
     * @param headers 请求头
     * @return 原始响应字符串
     */
    public static String postJsonForRawResponse(String url, Map<String, Object> params, Map<String, String> headers) {
        HttpPost httpPost = new HttpPost(url);
        try {
            if (params != null && !params.isEmpty()) {
                String jsonBody = objectMapper.writeValueAsString(params);
                httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
            }
            // The RuntimeException thrown for a non-2xx status is caught below and wrapped again.
            // Callers therefore find the status and body text in the cause's message.
            return executeForRawResponse(httpPost, headers, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 发送 POST 请求，并以 JSON 格式返回原始响应字符串（带 timeout 配置）。
     * 如果 HTTP 状态码不是 2xx，则抛出运行时异常。
     *
     * @param url           请求 URL
     * @param params        请求体参数（将被序列化为 JSON）
     * @param headers       请求头
     * @param timeoutConfig 超时配置（可为 null，表示使用默认）
     * @return 原始响应字符串
     */
    public static String postJsonForRawResponse(String url, Map<String, Object> params,
                                                Map<String, String> headers, TimeoutConfig timeoutConfig) {
        HttpPost httpPost = new HttpPost(url);
        try {
            if (params != null && !params.isEmpty()) {
                String jsonBody = objectMapper.writeValueAsString(params);
                httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
            }
            return executeForRawResponse(httpPost, headers, timeoutConfig);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 统一执行 HTTP 请求，并以字符串形式返回响应内容。
     *
     * @param request       请求对象
     * @param headers       请求头
     * @param timeoutConfig 超时配置（可为 null）
     * @return 原始响应字符串
     */
    private static String executeForRawResponse(HttpRequestBase request, Map<String, String> headers,
                                                TimeoutConfig timeoutConfig) {
        try {
            // 设置请求头
            if (headers != null && !headers.isEmpty()) {
                headers.forEach(request::setHeader);
            }

            // 应用临时超时配置
            if (timeoutConfig != null) {
                RequestConfig customConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(timeoutConfig.getConnectionRequestTimeoutMs())
                        .setConnectTimeout(timeoutConfig.getConnectTimeoutMs())
                        .setSocketTimeout(timeoutConfig.getSocketTimeoutMs())
                        .build();
                request.setConfig(customConfig);
            }

            // 执行请求
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                // Uses the same read-then-check order as the other executors. A non-2xx reply
                // throws instead of returning a fail result, and no JSON parsing is done on
                // success.
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                String responseBody = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
                EntityUtils.consume(entity);
                // 只接受 2xx 范围的成功状态码
                if (statusCode < 200 || statusCode >= 300) {
                    log.warn("HTTP请求失败: URL={}, 状态码={}, 响应={}", request.getURI(), statusCode, responseBody);
                    // The outer catch catches this and wraps it once more before it leaves the
                    // method.
                    throw new RuntimeException("HTTP_request_failed: status=" + statusCode + ", body=" + responseBody);
                }
                return responseBody;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 以流式方式发起一个 POST 请求并逐块处理响应。
     *
     * @param url           请求的 URL
     * @param params        请求体参数
     * @param headers       请求头
     * @param callback      流式响应的回调处理器
     * @param timeoutConfig 超时配置
     */
    public static void postJsonForStream(String url, Map<String, Object> params, Map<String, String> headers,
                                         StreamCallback callback, TimeoutConfig timeoutConfig) {
        // A dedicated client on each call means a long streaming response never occupies a
        // connection in the shared pool. The finally block closes it whatever the outcome.
        CloseableHttpClient streamHttpClient = null; // 使用一个新的、独立的 HttpClient 实例
        try {
            // Unlike postJson, params are always serialized, so null params are sent as the JSON
            // literal null.
            String jsonBody = objectMapper.writeValueAsString(params);
            HttpPost httpPost = new HttpPost(url);
            // Caller headers are applied after this line, so one of them can replace the
            // Content-Type.
            httpPost.setHeader("Content-Type", "application/json");
            if (headers != null && !headers.isEmpty()) {
                headers.forEach(httpPost::setHeader);
            }
            httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
            if (timeoutConfig != null) {
                // Only the connect and socket timeouts are taken from timeoutConfig; its
                // connection request value is not used on this path.
                RequestConfig requestConfig = RequestConfig.custom()
                        .setConnectTimeout(timeoutConfig.getConnectTimeoutMs())
                        .setSocketTimeout(timeoutConfig.getSocketTimeoutMs())
                        .build();
                httpPost.setConfig(requestConfig);
            } else {
                // 默认超时
                RequestConfig requestConfig = RequestConfig.custom()
                        .setConnectTimeout(10000)
                        .setSocketTimeout(120000)
                        .build();
                // Without a timeoutConfig, connecting may take 10 s and up to 120 s may pass
                // between successive reads. This bounds a silent gap in the stream, not its total
                // length.
                httpPost.setConfig(requestConfig);
            }
            // 创建一个新的、不复用的 HttpClient
            streamHttpClient = HttpClients.createDefault();

            try (CloseableHttpResponse response = streamHttpClient.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                // For a non-2xx reply, the whole error body is read and thrown. The outer catch
                // turns that into onError, so callers see every failure through the callback and
                // never as an exception from this method.
                if (statusCode < 200 || statusCode >= 300) {
                    String errorBody = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))
                            .lines().collect(Collectors.joining("\n"));
                    throw new RuntimeException("HTTP_request_failed: status=" + statusCode + ", body=" + errorBody);
                }
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Uses server-sent event framing: only lines starting with "data: " carry
                    // payload, and blank separators and other fields such as event: are skipped.
                    // substring(6) drops that six-character prefix, so data: {"x":1} yields
                    // {"x":1}.
                    if (line.startsWith("data: ")) {
                        String content = line.substring(6);
                        // The [DONE] sentinel calls onComplete and ends the loop. If the stream
                        // closes without it, the loop exits normally and onComplete is never
                        // called.
                        if ("[DONE]".equals(content)) {
                            callback.onComplete();
                            break;
                        }
                        try {
                            // Exceptions thrown by onChunk also land in this catch. A failing
                            // callback is therefore logged, and the next chunk is still delivered.
                            StreamChunk chunk = objectMapper.readValue(content, StreamChunk.class);
                            callback.onChunk(chunk);
                        } catch (Exception e) {
                            // 如果解析失败，记录日志但不中断循环
                            log.warn("解析流式响应数据块失败: {}", content, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Serialization, connection, status, read and onComplete failures all arrive here, and
            // onError receives the exception caught.
            log.error("流式HTTP请求失败", e);
            callback.onError(e);
        } finally {
            // 确保这个独立的 HttpClient 被关闭
            if (streamHttpClient != null) {
                try {
                    // A failure to close is only logged, so it cannot hide the outcome already
                    // reported to the callback.
                    streamHttpClient.close();
                } catch (Exception e) {
                    log.warn("关闭HttpClient失败", e);
                }
            }
        }
    }
}
