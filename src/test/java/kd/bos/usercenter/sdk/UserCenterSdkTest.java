/*
 * Calls every public UserCenterSdk method the way a caller does, against the stand-in in stubs/
 * started in-process on a free port with stubs/usercenter.json; the values asserted come from that
 * file or from the input. Then the error paths: a refused ticket, an unknown token, a wrong LLM key.
 */
package kd.bos.usercenter.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.usercenter.sdk.model.Agent;
import kd.bos.usercenter.sdk.model.AgentInstance;
import kd.bos.usercenter.sdk.model.AuthParam;
import kd.bos.usercenter.sdk.model.BaseEntity;
import kd.bos.usercenter.sdk.model.LicenseGroup;
import kd.bos.usercenter.sdk.model.ProductInstance;
import kd.bos.usercenter.sdk.model.RedirectionApi;
import kd.bos.usercenter.sdk.model.TokenResult;
import kd.bos.usercenter.sdk.model.User;
import kd.bos.usercenter.sdk.model.UserCenterSdkResult;
import kd.bos.usercenter.sdk.model.UserQueryParam;
import kd.bos.usercenter.sdk.model.llm.StreamCallback;
import kd.bos.usercenter.sdk.model.llm.StreamChunk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.UserCenterStub;

class UserCenterSdkTest {
    /**
     * The proxy accepts a Bearer key only if some agent in the data file has it as its llmSecret,
     * so every proxy test uses agent_sales's secret.
     */
    private static final String SALES_SECRET = "sk-sales-7f3a21";

    private static UserCenterStub stub;
    private static String token;

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 lets the OS pick a free port, and getPort reads back the port that was actually
        // bound.
        stub = UserCenterStub.start(0, "stubs/usercenter.json");
        System.setProperty("USERCENTER_URL", "http://127.0.0.1:" + stub.getPort() + "/");
        System.setProperty("LLM_PROXY_URL", "http://127.0.0.1:" + stub.getPort() + "/proxy");
        token = login("ticket-zhangsan").getAccessToken();
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    /**
     * Only the ticket varies. The client id must match the data file's iga_client_id, or even a
     * known ticket is refused.
     */
    private static TokenResult login(String ticket) throws Exception {
        AuthParam authParam = new AuthParam();
        authParam.setGrantType("ticket");
        authParam.setTicket(ticket);
        authParam.setIgaClientId("uc-client-01");
        return UserCenterSdk.getAccessToken(authParam);
    }

    private static Map<String, Object> question(String text) {
        Map<String, Object> message = new HashMap<>();
        message.put("role", "user");
        message.put("content", text);
        Map<String, Object> params = new HashMap<>();
        params.put("messages", Collections.singletonList(message));
        return params;
    }

    // ---------------- tokens ----------------

    @Test
    void ticketGivesTokenThatNamesTheUser() throws Exception {
        TokenResult result = login("ticket-lisi");
        assertEquals("0", result.getErrorCode());
        assertEquals(7200, result.getExpiresIn());
        UserCenterSdkResult<User> user = UserCenterSdk.getCurrentUser(result.getAccessToken());
        assertTrue(user.isSuccess());
        assertEquals("李四", user.getData().getName());
    }

    @Test
    void refreshTokenGivesNewWorkingAccessToken() throws Exception {
        TokenResult first = login("ticket-zhangwei");
        TokenResult refreshed = UserCenterSdk.refreshAccessToken(first.getRefreshToken());
        assertNotEquals(first.getAccessToken(), refreshed.getAccessToken());
        assertEquals("zhangwei", UserCenterSdk.getCurrentUser(refreshed.getAccessToken()).getData().getNumber());
        // An unknown refresh token gets error code 10001. Its message is "invalid ticket, client
        // id or refresh token", which contains the text checked below.
        TokenResult refused = UserCenterSdk.refreshAccessToken("no-such-refresh-token");
        assertNotEquals("0", refused.getErrorCode());
        assertTrue(refused.getMessage().contains("refresh token"));
    }

    @Test
    void refusedTicketCarriesErrorCodeAndMessage() throws Exception {
        // Refused tickets, client ids and refresh tokens all share that one error message.
        TokenResult result = login("no-such-ticket");
        assertNotEquals("0", result.getErrorCode());
        assertTrue(result.getMessage().contains("invalid ticket"));
    }

    // ---------------- permissions ----------------

    @Test
    void agentsAreNamedInTheAskedLocale() {
        List<String> names = UserCenterSdk.getUserAgents(token, "en_US").stream().map(Agent::getName).collect(Collectors.toList());
        assertEquals(Arrays.asList("Sales Assistant", "HR Assistant"), names);
        assertEquals("销售助手", UserCenterSdk.getUserAgents(token).get(0).getName());
    }

    @Test
    void permissionHeldIsTrueAndNotHeldIsFalse() {
        // The check is true only if the data file has a permission record for this user, agent and
        // permission item. zhangsan has none for perm_edit on agent_hr.
        assertTrue(UserCenterSdk.checkUserAgentPerm(token, "agent_sales", "perm_query"));
        assertFalse(UserCenterSdk.checkUserAgentPerm(token, "agent_hr", "perm_edit"));
    }

    @Test
    void permittedOrgsAreThoseOfThePermission() {
        Set<String> names = UserCenterSdk.getHasPermUsedOrgs(token, "agent_sales", "perm_query").stream().map(BaseEntity::getName).collect(Collectors.toSet());
        assertEquals(new java.util.HashSet<>(Arrays.asList("总部", "华东分公司")), names);
    }

    @Test
    void llmSecretOnlyForPermittedAgent() throws Exception {
        assertEquals(SALES_SECRET, UserCenterSdk.getLLMSecret(token, "agent_sales"));
        assertEquals("", UserCenterSdk.getLLMSecret(login("ticket-zhangwei").getAccessToken(), "agent_sales"));
    }

    // ---------------- licences ----------------

    @Test
    void licenceChecksAreRefused() {
        assertTrue(UserCenterSdk.getUserAgentLicense(token).isEmpty());
        assertFalse(UserCenterSdk.checkUserAgentLicense(token, "agent_sales", "L01"));
    }

    @Test
    void assignCountLowersRemainWithinTotal() {
        // L01 has a total of 10, and remain is computed as total minus taken, so 10 - 3 = 7.
        assertEquals(10, UserCenterSdk.getTotalNumber(token, "agent_sales", "L01"));
        assertEquals(7, UserCenterSdk.getRemainNumber(token, "agent_sales", "L01"));
        assertTrue(UserCenterSdk.updateLicGroupAssignCount(token, "agent_sales", "L01", 6));
        assertEquals(4, UserCenterSdk.getRemainNumber(token, "agent_sales", "L01"));
        // A count of 11 is above the total of 10, so the update is refused and taken stays at 6.
        assertFalse(UserCenterSdk.updateLicGroupAssignCount(token, "agent_sales", "L01", 11));
        assertEquals(4, UserCenterSdk.getRemainNumber(token, "agent_sales", "L01"));
    }

    @Test
    void groupInfoListsTheAgentsNamedGroups() {
        // L09 is not a group of agent_sales, so only L02 comes back. Its remain is 5 - 5 = 0.
        List<LicenseGroup> groups = UserCenterSdk.getGroupInfo(token, "agent_sales", Arrays.asList("L02", "L09"));
        assertEquals(1, groups.size());
        assertEquals("销售助手专业版", groups.get(0).getName());
        assertEquals(5, groups.get(0).getTotalNumber());
        assertEquals(0, groups.get(0).getRemainNumber());
    }

    @Test
    void productInfoAndCredential() {
        assertEquals("P1001", UserCenterSdk.getProductInfo(token).getProductID());
        // The credential is looked up by app type "crm" and account "200" in the URL path.
        assertEquals("crm-secret-200", UserCenterSdk.getProductCredential(token, "crm", "200").getClientSecret());
    }

    // ---------------- current user, tenant, product, agent ----------------

    @Test
    void currentTenantProductAndAgent() {
        assertEquals("示例科技有限公司", UserCenterSdk.getCurrentTenant(token).getData().getName());
        ProductInstance product = UserCenterSdk.getCurrentProduct(token, true).getData();
        assertEquals("PI-2026-01", product.getProdInstCode());
        assertEquals("tenant01", product.getTenant().getNumber());
        // With false there is no tenant key at all, so getTenant gives null.
        assertNull(UserCenterSdk.getCurrentProduct(token, false).getData().getTenant());
        // No locale is sent here, so the name is the zh_CN one.
        AgentInstance agent = UserCenterSdk.getCurrentAgent(token, "agent_hr", true).getData();
        assertEquals("人事助手", agent.getName());
        assertEquals("91310000MA1K00001X", agent.getTenant().getUniformSocialCreditCode());
    }

    @Test
    void usersByNameSecondPage() {
        UserQueryParam queryParam = new UserQueryParam("张");
        queryParam.setPageSize(1);
        queryParam.setPageNo(1);
        queryParam.setWithTotal(true);
        Map<?, ?> page = UserCenterSdk.getUsersByName(token, queryParam).getData();
        // total is present only because withTotal is true. The expected 2 boxes to an Integer, so
        // this passes only if the map holds an Integer.
        assertEquals(2, page.get("total"));
        assertEquals("张伟", ((Map<?, ?>) ((List<?>) page.get("rows")).get(0)).get("name"));
    }

    @Test
    void redirectionApiByCode() {
        assertEquals(RedirectionApi.GET_USERS_BY_NAME, RedirectionApi.of(1));
        // An unknown code gives null rather than an exception.
        assertNull(RedirectionApi.of(99));
    }

    @Test
    void unknownTokenGivesNeutralValues() {
        assertTrue(UserCenterSdk.getUserAgents("bad-token").isEmpty());
        assertFalse(UserCenterSdk.checkUserAgentPerm("bad-token", "agent_sales", "perm_query"));
        assertEquals(0, UserCenterSdk.getTotalNumber("bad-token", "agent_sales", "L01"));
        assertNull(UserCenterSdk.getProductCredential("bad-token", "erp", "100"));
        assertNull(UserCenterSdk.getProductInfo("bad-token").getProductID());
        UserCenterSdkResult<User> user = UserCenterSdk.getCurrentUser("bad-token");
        assertFalse(user.isSuccess());
        // Only the UserCenterSdkResult calls carry the HTTP status as a code.
        assertEquals(401, user.getCode());
    }

    // ---------------- LLM proxy ----------------

    @Test
    void chatCompletionRepliesToTheQuestion() {
        JSONObject reply = new JSONObject(UserCenterSdk.chatCompletion(SALES_SECRET, null, question("how are sales")));
        assertEquals("You asked: how are sales", reply.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"));
    }

    @Test
    void chatCompletionSendsNullParamsAndThrowsOnRefusal() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> UserCenterSdk.chatCompletion(SALES_SECRET, null, null));
        assertTrue(e.getMessage().contains("status=400"));
    }

    @Test
    void streamedWordsJoinIntoTheReply() {
        // The assertions run right after the call, which works because the callbacks have already
        // run by the time it returns.
        StringBuilder text = new StringBuilder();
        List<String> events = new ArrayList<>();
        // Headers are passed as an empty map here and as null elsewhere, so both forms are
        // exercised.
        UserCenterSdk.streamChatCompletion(SALES_SECRET, new HashMap<>(), question("what is new"), new StreamCallback() {
            public void onChunk(StreamChunk chunk) {
                text.append(chunk.getChoices().get(0).getDelta().getContent());
            }

            public void onComplete() {
                events.add("complete");
            }

            public void onError(Throwable t) {
                events.add("error");
            }
        });
        assertEquals("You asked: what is new", text.toString());
        // onComplete must fire exactly once and onError never.
        assertEquals(Collections.singletonList("complete"), events);
    }

    @Test
    void wrongKeyReachesOnError() {
        List<Throwable> errors = new ArrayList<>();
        // "sk-wrong" is no agent's secret, so the proxy answers 401 before streaming anything. The
        // SDK reports this through onError instead of throwing.
        UserCenterSdk.streamChatCompletion("sk-wrong", null, question("hi"), new StreamCallback() {
            public void onChunk(StreamChunk chunk) {
            }

            public void onComplete() {
            }

            public void onError(Throwable t) {
                errors.add(t);
            }
        });
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage().contains("status=401"));
    }

    @Test
    void embeddingGivesOneVectorPerInput() {
        Map<String, Object> params = new HashMap<>();
        params.put("input", Arrays.asList("abc", "abc", "xyz"));
        JSONArray data = new JSONObject(UserCenterSdk.createEmbedding(SALES_SECRET, null, params)).getJSONArray("data");
        assertEquals(3, data.length());
        assertEquals(data.getJSONObject(0).getJSONArray("embedding").toList(), data.getJSONObject(1).getJSONArray("embedding").toList());
        assertNotEquals(data.getJSONObject(0).getJSONArray("embedding").toList(), data.getJSONObject(2).getJSONArray("embedding").toList());
    }

    @Test
    void rerankPutsTheMatchingDocumentFirst() {
        // The query words are {sales, report}, so the documents score 0/2, 2/2 and 1/2. Sorted
        // highest first that gives indexes 1, 2, 0, and top_n 2 keeps the first two.
        Map<String, Object> params = new HashMap<>();
        params.put("query", "sales report");
        params.put("documents", Arrays.asList("holiday plan", "the monthly sales report", "sales team"));
        params.put("top_n", 2);
        JSONArray results = new JSONObject(UserCenterSdk.rerank(SALES_SECRET, null, params)).getJSONArray("results");
        assertEquals(2, results.length());
        assertEquals(1, results.getJSONObject(0).getInt("index"));
        assertEquals(2, results.getJSONObject(1).getInt("index"));
    }
}
