/*
 * Holds one chat message parsed from a JSON object. from() reads every field with optional
 * lookups, so absent keys leave empty strings, zeros or the "text" kind. Nested voice and call
 * objects supply the duration and the missed flag.
 */
package cn.mellevex.mobile.model;

import org.json.JSONObject;

public class ChatMessage {
    public String id = "";
    public long seq;
    public long at;
    public String from = "";
    public String to = "";
    public String kind = "text";
    public String text = "";

    // voice
    public int voiceMs;
    // call
    public int callSec;
    public boolean callMissed;

    public static ChatMessage from(JSONObject o) {
        ChatMessage m = new ChatMessage();
        m.id = o.optString("id", "");
        m.seq = o.optLong("seq", 0);
        m.at = o.optLong("at", 0);
        m.from = o.optString("from", "");
        m.to = o.optString("to", "");
        m.kind = o.optString("kind", "text");
        m.text = o.optString("text", "");
        JSONObject v = o.optJSONObject("voice");
        // Without a nested voice object, voiceMs stays 0; likewise the call fields stay 0 and
        // false.
        if (v != null) m.voiceMs = v.optInt("ms", 0);
        JSONObject c = o.optJSONObject("call");
        if (c != null) {
            m.callSec = c.optInt("sec", 0);
            m.callMissed = c.optBoolean("missed", false);
        }
        return m;
    }
}
