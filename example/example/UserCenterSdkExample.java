/*
 * The library's example: exchanges a ticket for a token, lists the user's agents, checks one
 * permission, gets the first agent's LLM secret, then asks the LLM proxy a question once whole and
 * once streamed, printing each result. Run it against the stand-in in stubs/ as the README shows.
 */
package example;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.usercenter.sdk.UserCenterSdk;
import kd.bos.usercenter.sdk.model.Agent;
import kd.bos.usercenter.sdk.model.AuthParam;
import kd.bos.usercenter.sdk.model.TokenResult;
import kd.bos.usercenter.sdk.model.llm.StreamCallback;
import kd.bos.usercenter.sdk.model.llm.StreamChunk;

public class UserCenterSdkExample {
    private static final String IGA_CLIENT_ID = "uc-client-01"; // 用户中心分配的客户端ID，与 stubs/usercenter.json 一致
    private static final String PERM_ITEM_ID = "perm_query"; // 要验证的权限项

    public static void main(String[] args) throws Exception {
        // The first argument is the ticket and the second the question; either one falls back to a
        // default when it is not given.
        String ticket = args.length > 0 ? args[0] : "ticket-zhangsan";
        String question = args.length > 1 ? args[1] : "What can this agent do for me?";

        AuthParam authParam = new AuthParam();
        authParam.setGrantType("ticket");
        authParam.setTicket(ticket);
        authParam.setIgaClientId(IGA_CLIENT_ID);
        TokenResult tokenResult = UserCenterSdk.getAccessToken(authParam);
        System.out.println("token: " + tokenResult.getAccessToken() + " (expires in " + tokenResult.getExpiresIn() + " s, error code " + tokenResult.getErrorCode() + ")");
        String token = tokenResult.getAccessToken();

        List<Agent> agents = UserCenterSdk.getUserAgents(token);
        for (Agent agent : agents) {
            System.out.println("agent: " + agent.getNumber() + " " + agent.getName());
        }
        // This branch covers both a refused token and a user who holds no agent. The printed
        // message is the token's error message, which is null when the token was granted.
        if (agents.isEmpty()) {
            System.out.println("no agents: " + tokenResult.getMessage());
            return;
        }
        String agentNum = agents.get(0).getNumber();
        System.out.println("permission " + PERM_ITEM_ID + " on " + agentNum + ": " + UserCenterSdk.checkUserAgentPerm(token, agentNum, PERM_ITEM_ID));
        String secret = UserCenterSdk.getLLMSecret(token, agentNum);
        System.out.println("LLM secret: " + secret);

        Map<String, Object> message = new HashMap<>();
        message.put("role", "user");
        message.put("content", question);
        Map<String, Object> params = new HashMap<>();
        params.put("model", "stub-chat");
        params.put("messages", Collections.singletonList(message));
        // chatCompletion returns the proxy's raw JSON body as a string. The null second argument
        // is accepted, as the tests also show.
        System.out.println("reply: " + UserCenterSdk.chatCompletion(secret, null, params));

        System.out.print("streamed reply:");
        // The callbacks run before streamChatCompletion returns: the chunks arrive in order, then
        // onComplete. A refused key goes to onError, so "(done)" is not printed in that case.
        UserCenterSdk.streamChatCompletion(secret, null, params, new StreamCallback() {
            @Override
            public void onChunk(StreamChunk chunk) {
                System.out.print(" [" + chunk.getChoices().get(0).getDelta().getContent() + "]");
            }

            @Override
            public void onComplete() {
                System.out.println(" (done)");
            }

            @Override
            public void onError(Throwable t) {
                System.out.println(" failed: " + t);
            }
        });
    }
}
