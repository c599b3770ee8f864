/*
 * Wraps the app's JSON-over-HTTP calls. post sends one JSON object to base + path and returns the
 * parsed reply, adding the bearer token once setToken has stored one, and turns every failure into
 * an ApiException. base, token and me are static and volatile because the UI thread sets them
 * while executor threads read them during requests. obj builds request bodies from key/value
 * pairs, and read drains a response stream into a UTF-8 string.
 */
package cn.mellevex.mobile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 服务器接口：每个调用都是 POST base + path，JSON 对象进出，
 * 有 token 时带 Authorization: Bearer。在后台线程调用。
 */
public final class Api {

    /** 服务器地址，默认是本机的桩服务器（stubs/）。 */
    public static volatile String base = "http://localhost:8848";

    /**
     * An empty string means logged out, which is exactly what hasToken tests; setToken maps null
     * to it, so the field is never null.
     */
    private static volatile String token = "";
    private static volatile String me = "";

    private Api() {}

    public static boolean hasToken() { return !token.isEmpty(); }

    public static void setToken(String t) { token = t == null ? "" : t; }

    public static void setMe(String name) { me = name == null ? "" : name; }

    /** 当前登录的用户名。 */
    public static String me() { return me; }

    /** obj("k1", v1, "k2", v2 ...) → JSONObject */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            // Pairs are read two at a time, so an odd trailing key is dropped: obj("name", "a",
            // "pass") gives {"name":"a"}. Keys pass through String.valueOf, so a null key becomes
            // "null".
            for (int i = 0; i + 1 < kv.length; i += 2) o.put(String.valueOf(kv[i]), kv[i + 1]);
        } catch (JSONException ignored) {}
        return o;
    }

    /** 发请求，返回回复的 JSON；非 2xx 或网络出错抛 ApiException。 */
    public static JSONObject post(String path, JSONObject body) throws ApiException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (hasToken()) c.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // Codes below 400 are read from the input stream and the rest from the error stream,
            // which may be null; read then returns "".
            String txt = read(code < 400 ? c.getInputStream() : c.getErrorStream());
            // An empty body becomes an empty object, so the optString fallback below still yields
            // a message.
            JSONObject reply = txt.isEmpty() ? new JSONObject() : new JSONObject(txt);
            // For example, a 401 with {"error":"x"} throws ApiException(401, "x"), whose isAuth is
            // true; a 500 with no body gets the generic text that includes the code.
            if (code / 100 != 2) {
                throw new ApiException(code, reply.optString("error", "服务器错误（" + code + "）"));
            }
            return reply;
        } catch (IOException | JSONException e) {
            // Status 0 marks network failures and unparsable replies, so isAuth is false for them.
            // The ApiException thrown above is neither IOException nor JSONException, so it passes
            // through unchanged.
            throw new ApiException(0, "网络连接失败");
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try (InputStream is = in) {
            // Stops at the first read that returns 0 or -1.
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** 接口失败：message 为服务器给出的错误文案；401 时 isAuth() 为 true。 */
    public static class ApiException extends Exception {
        private final int status;

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }

        public boolean isAuth() { return status == 401; }
    }
}
