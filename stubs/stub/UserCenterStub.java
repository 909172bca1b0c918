/*
 * Stand-in for the two servers the library calls, neither of which can be had here: the user
 * center (tokens, permissions, licence groups, the current user, tenant, product and agent, the
 * redirected user search, LLM secrets) at http://127.0.0.1:PORT/, and the LLM proxy under /proxy.
 * It is no real service: it answers from a small data file (stubs/usercenter.json) and from what
 * it is sent, grants no licence, and has no model behind the proxy, whose replies echo the
 * question. main takes a port and a data file, by default 8089 and stubs/usercenter.json.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCenterStub {
    private static final String LLM_PREFIX = "/proxy/v1/"; // 大模型代理路径前缀

    private final JSONObject data; // 数据文件内容，许可占用数在其中更新
    private final Map<String, JSONObject> accessTokens = new HashMap<>(); // 访问令牌 -> 用户
    private final Map<String, JSONObject> refreshTokens = new HashMap<>(); // 刷新令牌 -> 用户
    private final HttpServer server; // JDK 内置 HTTP 服务

    private UserCenterStub(int port, String dataFile) throws IOException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        // The default executor runs every exchange on one thread, so the maps need no locking.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static UserCenterStub start(int port, String dataFile) throws IOException {
        UserCenterStub stub = new UserCenterStub(port, dataFile);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String dataFile = args.length > 1 ? args[1] : "stubs/usercenter.json";
        start(port, dataFile);
        System.out.println("user center stand-in on http://127.0.0.1:" + port + "/, LLM proxy on http://127.0.0.1:" + port + "/proxy");
    }

    /**
     * A reply: HTTP status and JSON body.
     */
    private static class Reply {
        private final int status; // HTTP 状态码
        private final String body; // 响应体

        Reply(int status, Object body) {
            this.status = status;
            this.body = String.valueOf(body);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange), StandardCharsets.UTF_8);
        Map<String, String> query = parseQuery(rawQuery);
        System.out.println(method + " " + path + (rawQuery == null ? "" : "?" + decode(rawQuery)) + (body.isEmpty() ? "" : " " + body));
        Reply reply;
        try {
            if (path.startsWith(LLM_PREFIX)) {
                reply = llm(exchange, path.substring(LLM_PREFIX.length()), body.isEmpty() ? new JSONObject() : new JSONObject(body));
                if (reply == null) {
                    return;
                }
            } else if ("POST".equals(method) && path.equals("/kapi/v3/oauth/access_token")) {
                reply = new Reply(200, token(new JSONObject(body)));
            } else {
                JSONObject user = accessTokens.get(exchange.getRequestHeaders().getFirst("accessToken"));
                if (user == null) {
                    reply = fail(401, "invalid access token");
                } else {
                    String locale = exchange.getRequestHeaders().getFirst("localeid");
                    reply = userCenter(method, path.substring(1).split("/"), query, body, user, locale == null ? "zh_CN" : locale);
                }
            }
        } catch (RuntimeException e) {
            reply = fail(400, String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------- user center ----------------

    private JSONObject token(JSONObject params) {
        JSONObject user = null;
        if ("refresh_token".equals(params.optString("grant_type"))) {
            user = refreshTokens.remove(params.optString("refresh_token"));
        } else if (data.getString("iga_client_id").equals(params.optString("iga_client_id"))) {
            user = find(data.getJSONArray("users"), "ticket", params.optString("ticket"));
        }
        JSONObject result = new JSONObject();
        if (user == null) {
            return result.put("error_code", 10001).put("error_message", "invalid ticket, client id or refresh token");
        }
        String accessToken = "at-" + UUID.randomUUID();
        String refreshToken = "rt-" + UUID.randomUUID();
        accessTokens.put(accessToken, user);
        refreshTokens.put(refreshToken, user);
        return result.put("access_token", accessToken).put("refresh_token", refreshToken).put("expires_in", 7200).put("error_code", 0);
    }

    private Reply userCenter(String method, String[] p, Map<String, String> query, String body, JSONObject user, String locale) {
        String path = String.join("/", p);
        String agentNum = query.get("agentNum");
        switch (path) {
            case "kapi/v3/secm/iga/perm/getUserAgents": {
                JSONArray agents = new JSONArray();
                for (Object agent : data.getJSONArray("agents")) {
                    if (!permissions(user, ((JSONObject) agent).getString("number"), null).isEmpty()) {
                        agents.put(agent((JSONObject) agent, locale));
                    }
                }
                return ok(agents);
            }
            case "kapi/v3/secm/iga/perm/checkUserAgentPerm":
                return ok(!permissions(user, agentNum, query.get("permItemId")).isEmpty());
            case "kapi/v3/secm/iga/perm/getHasPermUsedOrgs": {
                Set<String> numbers = new HashSet<>();
                for (JSONObject perm : permissions(user, agentNum, query.get("permItemId"))) {
                    for (Object org : perm.getJSONArray("orgs")) {
                        numbers.add((String) org);
                    }
                }
                JSONArray orgs = new JSONArray();
                for (Object org : data.getJSONArray("orgs")) {
                    if (numbers.contains(((JSONObject) org).getString("number"))) {
                        orgs.put(org);
                    }
                }
                return ok(orgs);
            }
            case "kapi/v3/secm/iga/licenses/user":
                // This stand-in grants no licence, ever.
                return ok(new JSONArray());
            case "kapi/v3/secm/iga/license/productinfo":
                return ok(data.getJSONObject("product"));
            case "kapi/v3/secm/iga/license/groupinfo": {
                JSONObject params = new JSONObject(body);
                Set<Object> codes = new HashSet<>(params.getJSONArray("licenseCode").toList());
                JSONArray groups = new JSONArray();
                for (Object group : data.getJSONArray("licenseGroups")) {
                    JSONObject g = (JSONObject) group;
                    if (g.getString("agent").equals(params.optString("agentNum")) && codes.contains(g.getString("licenseCode"))) {
                        groups.put(new JSONObject().put("licenseCode", g.get("licenseCode")).put("name", g.get("name"))
                                .put("totalNumber", g.getInt("total")).put("remainNumber", g.getInt("total") - g.getInt("taken")));
                    }
                }
                return ok(groups);
            }
            case "kapi/v3/base/iga/user/getCurrentUser":
                return ok(new JSONObject(user, "id", "number", "name"));
            case "kapi/v3/base/iga/instance/getCurrentTenant":
                return ok(data.getJSONObject("tenant"));
            case "kapi/v3/base/iga/instance/getCurrentProduct":
                return ok(withTenant(new JSONObject(data.getJSONObject("product").toMap()), query));
            case "kapi/v3/base/iga/instance/getCurrentAgent": {
                JSONObject agent = find(data.getJSONArray("agents"), "number", query.get("agentNumber"));
                return agent == null ? fail(404, "unknown agent") : ok(withTenant(agent(agent, locale), query));
            }
            case "kapi/v3/base/iga/api/redirection/list":
                return redirection(query.get("apiCode"), new JSONObject(query.get("apiParams")));
            case "kapi/v3/secm/iga/llm/getLLMSecret": {
                JSONObject agent = find(data.getJSONArray("agents"), "number", agentNum);
                if (agent == null || permissions(user, agentNum, null).isEmpty()) {
                    return fail(403, "no permission on agent " + agentNum);
                }
                return ok(agent.getString("llmSecret"));
            }
            default:
                return license(method, p, query, body);
        }
    }

    private Reply license(String method, String[] p, Map<String, String> query, String body) {
        // kapi/v3/secm/iga/license/{code}/{user|count|remain|update} and kapi/v3/secm/iga/{appType}/cred/{accountID}
        if (p.length == 7 && "license".equals(p[4])) {
            if ("user".equals(p[6])) {
                return ok(false);
            }
            boolean update = "POST".equals(method) && "update".equals(p[6]);
            JSONObject params = update ? new JSONObject(body) : null;
            String agentNum = update ? params.optString("agentNum") : query.get("agentNum");
            JSONObject group = null;
            for (Object g : data.getJSONArray("licenseGroups")) {
                if (((JSONObject) g).getString("agent").equals(agentNum) && ((JSONObject) g).getString("licenseCode").equals(p[5])) {
                    group = (JSONObject) g;
                }
            }
            if (group == null) {
                return fail(404, "unknown licence group " + p[5] + " of agent " + agentNum);
            }
            int total = group.getInt("total");
            if ("count".equals(p[6])) {
                return ok(total);
            }
            if ("remain".equals(p[6])) {
                return ok(total - group.getInt("taken"));
            }
            if (update) {
                int count = params.getInt("count");
                if (count < 0 || count > total) {
                    return ok(false);
                }
                group.put("taken", count);
                return ok(true);
            }
        }
        if (p.length == 7 && "cred".equals(p[5])) {
            for (Object c : data.getJSONArray("credentials")) {
                JSONObject cred = (JSONObject) c;
                if (cred.getString("appType").equals(p[4]) && cred.getString("accountId").equals(p[6])) {
                    return ok(new JSONObject(cred, "clientId", "clientSecret"));
                }
            }
            return fail(404, "unknown credential");
        }
        return fail(404, "no such path");
    }

    private Reply redirection(String apiCode, JSONObject apiParams) {
        // apiCode 1: users whose name contains the filter, offset being the 0-based page number.
        if (!"1".equals(apiCode)) {
            return fail(400, "unknown apiCode " + apiCode);
        }
        String name = apiParams.optString("name");
        List<JSONObject> found = new ArrayList<>();
        for (Object u : data.getJSONArray("users")) {
            JSONObject user = (JSONObject) u;
            if (user.getString("name").contains(name)) {
                found.add(new JSONObject(user, "id", "number", "name"));
            }
        }
        int limit = Integer.parseInt(apiParams.optString("limit", "10"));
        int from = Math.min(found.size(), Integer.parseInt(apiParams.optString("offset", "0")) * limit);
        JSONObject page = new JSONObject().put("rows", new JSONArray(found.subList(from, Math.min(found.size(), from + limit))));
        if ("true".equals(apiParams.optString("with_total"))) {
            page.put("total", found.size());
        }
        return ok(page);
    }

    private List<JSONObject> permissions(JSONObject user, String agentNum, String permItem) {
        List<JSONObject> found = new ArrayList<>();
        for (Object p : data.getJSONArray("permissions")) {
            JSONObject perm = (JSONObject) p;
            if (perm.getString("user").equals(user.getString("number")) && perm.getString("agent").equals(agentNum)
                    && (permItem == null || perm.getString("permItem").equals(permItem))) {
                found.add(perm);
            }
        }
        return found;
    }

    private static JSONObject agent(JSONObject agent, String locale) {
        JSONObject names = agent.getJSONObject("name");
        return new JSONObject().put("id", agent.get("id")).put("number", agent.get("number"))
                .put("name", names.optString(locale, names.getString("zh_CN")));
    }

    private JSONObject withTenant(JSONObject value, Map<String, String> query) {
        if ("true".equals(query.get("isQueryTenant"))) {
            value.put("tenant", data.getJSONObject("tenant"));
        }
        return value;
    }

    private static Reply ok(Object value) {
        return new Reply(200, new JSONObject().put("code", 0).put("message", "").put("data", new JSONObject().put("data", value)));
    }

    private static Reply fail(int status, String message) {
        return new Reply(status, new JSONObject().put("code", status).put("message", message));
    }

    // ---------------- LLM proxy ----------------

    private Reply llm(HttpExchange exchange, String path, JSONObject params) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        if (find(data.getJSONArray("agents"), "llmSecret", key) == null) {
            return new Reply(401, new JSONObject().put("error", new JSONObject().put("message", "invalid api key")));
        }
        switch (path) {
            case "chat/completions":
                return chat(exchange, params);
            case "embeddings": {
                Object input = params.opt("input");
                JSONArray inputs = input instanceof JSONArray ? (JSONArray) input : new JSONArray().put(String.valueOf(input));
                JSONArray vectors = new JSONArray();
                for (int i = 0; i < inputs.length(); i++) {
                    vectors.put(new JSONObject().put("object", "embedding").put("index", i).put("embedding", embed(inputs.getString(i))));
                }
                return new Reply(200, new JSONObject().put("object", "list").put("model", params.optString("model", "stub")).put("data", vectors));
            }
            case "knowledge/service/rerank":
                return new Reply(200, new JSONObject().put("results", rerank(params)));
            default:
                return new Reply(404, new JSONObject().put("error", new JSONObject().put("message", "no such path")));
        }
    }

    private Reply chat(HttpExchange exchange, JSONObject params) throws IOException {
        String question = null;
        JSONArray messages = params.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            if ("user".equals(messages.getJSONObject(i).optString("role"))) {
                question = messages.getJSONObject(i).optString("content");
            }
        }
        if (question == null) {
            return new Reply(400, new JSONObject().put("error", new JSONObject().put("message", "no user message")));
        }
        String reply = "You asked: " + question;
        String id = "chatcmpl-" + UUID.randomUUID();
        String model = params.optString("model", "stub");
        if (!params.optBoolean("stream")) {
            JSONObject choice = new JSONObject().put("index", 0).put("finish_reason", "stop")
                    .put("message", new JSONObject().put("role", "assistant").put("content", reply));
            return new Reply(200, new JSONObject().put("id", id).put("object", "chat.completion").put("model", model)
                    .put("choices", new JSONArray().put(choice)));
        }
        // One server-sent event per word; joined back in order they give the whole reply.
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            String[] words = reply.split(" ");
            for (int i = 0; i < words.length; i++) {
                JSONObject choice = new JSONObject().put("index", 0).put("finish_reason", i == words.length - 1 ? "stop" : JSONObject.NULL)
                        .put("delta", new JSONObject().put("content", (i == 0 ? "" : " ") + words[i]));
                JSONObject chunk = new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("model", model)
                        .put("choices", new JSONArray().put(choice));
                out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    /**
     * Counts the text's characters into eight buckets by code point and scales the counts to unit
     * length, so equal texts give equal vectors.
     */
    private static JSONArray embed(String text) {
        double[] buckets = new double[8];
        text.codePoints().forEach(c -> buckets[c % 8]++);
        double norm = Math.sqrt(java.util.Arrays.stream(buckets).map(b -> b * b).sum());
        JSONArray vector = new JSONArray();
        for (double b : buckets) {
            vector.put(norm == 0 ? 0 : b / norm);
        }
        return vector;
    }

    /**
     * Scores each document by the share of the query's words that it contains, highest first.
     */
    private static JSONArray rerank(JSONObject params) {
        Set<String> queryWords = words(params.getString("query"));
        JSONArray documents = params.getJSONArray("documents");
        List<JSONObject> results = new ArrayList<>();
        for (int i = 0; i < documents.length(); i++) {
            Set<String> shared = words(documents.getString(i));
            shared.retainAll(queryWords);
            results.add(new JSONObject().put("index", i).put("relevance_score", queryWords.isEmpty() ? 0.0 : (double) shared.size() / queryWords.size()));
        }
        results.sort((a, b) -> Double.compare(b.getDouble("relevance_score"), a.getDouble("relevance_score")));
        int topN = params.optInt("top_n", results.size());
        return new JSONArray(results.subList(0, Math.min(topN, results.size())));
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String word : text.toLowerCase().split("(?U)\\W+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    // ---------------- helpers ----------------

    private static JSONObject find(JSONArray array, String key, String value) {
        for (Object item : array) {
            if (((JSONObject) item).optString(key).equals(value)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = exchange.getRequestBody().read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
