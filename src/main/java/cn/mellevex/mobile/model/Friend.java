/*
 * Holds a friend's presence parsed from JSON; absent keys default to empty, false or 0.
 */
package cn.mellevex.mobile.model;

import org.json.JSONObject;

public class Friend {
    public String name = "";
    public boolean online;
    public String playing = "";
    public long lastSeen;
    public long since;

    public static Friend from(JSONObject o) {
        Friend f = new Friend();
        f.name = o.optString("name", "");
        f.online = o.optBoolean("online", false);
        f.playing = o.optString("playing", "");
        f.lastSeen = o.optLong("lastSeen", 0);
        f.since = o.optLong("since", 0);
        return f;
    }

    /**
     * Also requires online, so an offline friend with a leftover playing value is not playing.
     */
    public boolean isPlaying() { return online && playing != null && !playing.isEmpty(); }
}
