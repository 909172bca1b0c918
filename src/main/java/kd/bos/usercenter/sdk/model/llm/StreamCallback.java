/*
 * Receives a streamed response piece by piece through onChunk, with separate hooks for completion
 * and for errors.
 */
package kd.bos.usercenter.sdk.model.llm;

public interface StreamCallback {
    /**
     * 收到流式响应数据块
     */
    void onChunk(StreamChunk chunk);

    /**
     * 流式响应完成
     */
    void onComplete();

    /**
     * 发生错误
     */
    void onError(Throwable t);
}
