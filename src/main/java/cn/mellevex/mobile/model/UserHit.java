/*
 * Holds a user name and relation read from JSON, with relation defaulting to "none" when absent.
 */
package cn.mellevex.mobile.model;

import org.json.JSONObject;

public class UserHit {
    public String name = "";
    public String relation = "none";

    public static UserHit from(JSONObject o) {
        UserHit u = new UserHit();
        u.name = o.optString("name", "");
        u.relation = o.optString("relation", "none");
        return u;
    }
}
