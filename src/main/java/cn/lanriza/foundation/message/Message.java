/*
 * Fixed failure answers for network requests, each turned into a two-field JSON object by
 * toJsonString; code and message are inserted without escaping, so they must not contain quotes.
 */
package cn.lanriza.foundation.message;

/**
 * 网络请求失败时返回的消息，JSON 形式与 PostJson 的非 200 应答相同：{"code","message"}
 */
public enum Message {

    MALFORMED_URL_EXCEPTION("-1", "Malformed URL"),
    IO_EXCEPTION("-2", "IO exception"),
    CONNECTION_FAIL("-3", "Connection failed");

    private final String code;
    private final String message;

    Message(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String toJsonString() {
        return "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
    }
}
