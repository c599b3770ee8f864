/*
 * Keeps the login token and username in private SharedPreferences and mirrors them into Api's
 * in-memory state. restore() reads them back at cold start, save() writes them after login, and
 * clear() removes them on logout. A separate last-user key is written by save() but never removed
 * by clear(), so lastName() can still prefill the login form after logout.
 */
package cn.mellevex.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录态本地持久化：把用户名、token 存进 SharedPreferences，
 * 冷启动读回来即可恢复登录态。
 */
public final class Session {

    private static final String FILE = "cw_mobile_session";
    private static final String K_TOKEN = "token";
    private static final String K_NAME = "name";
    private static final String K_LAST = "lastUser";   // 最近一次登录的用户名，退出后仍保留

    private Session() {}

    private static SharedPreferences prefs(Context ctx) {
        // Uses the application context, so no Activity is held, and every call opens the same
        // file.
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** 从本地恢复登录态并注入 Api。有 token 时返回 true。 */
    public static boolean restore(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        // Missing keys read as "", so on a fresh install Api gets an empty token and restore
        // returns false.
        String token = sp.getString(K_TOKEN, "");
        String name = sp.getString(K_NAME, "");
        Api.setToken(token);
        Api.setMe(name);
        return !token.isEmpty();
    }

    /** 落盘：token、用户名、最近用户名，同时注入 Api。 */
    public static void save(Context ctx, String token, String name) {
        // Api is updated at once, while apply() writes to disk asynchronously.
        Api.setToken(token);
        Api.setMe(name);
        prefs(ctx).edit()
                .putString(K_TOKEN, token)
                .putString(K_NAME, name)
                .putString(K_LAST, name)
                .apply();
    }

    /** 退出登录：清内存 token/name 并删除本地存储（最近用户名保留）。 */
    public static void clear(Context ctx) {
        Api.setToken("");
        Api.setMe("");
        // K_LAST is deliberately not removed here.
        prefs(ctx).edit()
                .remove(K_TOKEN)
                .remove(K_NAME)
                .apply();
    }

    /** 上次登录使用的用户名，没有则返回空串。 */
    public static String lastName(Context ctx) {
        return prefs(ctx).getString(K_LAST, "");
    }
}
