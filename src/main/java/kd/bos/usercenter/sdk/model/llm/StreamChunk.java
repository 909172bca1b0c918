/*
 * One server-sent chunk of a streamed chat reply: its id and its choices, each with the piece of
 * text in its delta and the finish reason that the last chunk carries.
 */
package kd.bos.usercenter.sdk.model.llm;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class StreamChunk {
    private String id; // 数据块ID
    private List<Choice> choices; // 候选结果

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Choice> getChoices() {
        return choices;
    }

    public void setChoices(List<Choice> choices) {
        this.choices = choices;
    }

    public static class Choice {
        private Delta delta; // 增量内容
        @JsonProperty("finish_reason")
        private String finishReason; // 结束原因

        public Delta getDelta() {
            return delta;
        }

        public void setDelta(Delta delta) {
            this.delta = delta;
        }

        public String getFinishReason() {
            return finishReason;
        }

        public void setFinishReason(String finishReason) {
            this.finishReason = finishReason;
        }
    }

    public static class Delta {
        private String content; // 文本片段

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
