/*
 * Static helpers for avatar text and colours, relative and clock-style time strings, ISO timestamp
 * parsing, durations and toasts. avatarBg builds on avatarColor and dim, statusLine builds on
 * timeAgo, and clock builds on isToday and the two shared formatters.
 */
package cn.mellevex.mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Toast;

import cn.mellevex.mobile.model.Friend;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 小工具集合：头像占位色、文字首字母、时间格式化、Toast。
 * 全部为 static，不持有 Context 引用。
 */
public final class Ui {

    /**
     * Palette picked by a name hash in avatarColor.
     */
    private static final String[] COLORS = {
            "#4E9A57", "#4B7FB0", "#A8794B", "#7B5FA8", "#3F9E92", "#A8556B"
    };

    /**
     * Shared formatters used by clock(), in the default time zone.
     */
    private static final SimpleDateFormat CLOCK =
            new SimpleDateFormat("HH:mm", Locale.CHINA);
    private static final SimpleDateFormat DAY_CLOCK =
            new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    private Ui() {}

    /** dp -> px */
    public static int dp(Context ctx, float dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // For example, 8 dp at density 2.75 gives 22 px.
        return Math.round(dp * density);
    }

    /** 取名字首字母作为头像文字（中文取第一个字，英文取首字母大写）。 */
    public static String initial(String s) {
        String t = s == null ? "" : s.trim();
        if (t.isEmpty()) return "?";
        // Takes the first UTF-16 char and upper-cases it without locale rules; "  bob" gives "B",
        // and a blank or null name gives "?".
        return t.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    /** 按字符确定性地挑一个头像色（同名同色）。 */
    public static int avatarColor(String seed) {
        String s = seed == null ? "" : seed;
        int h = 0;
        // The mask keeps h non-negative, so the index is 0 to 5. For example, "ab" gives 97, then
        // 97*31+98=3105, and 3105 % 6 = 3, which picks "#7B5FA8".
        for (int i = 0; i < s.length(); i++) h = (h * 31 + s.charAt(i)) & 0x7fffffff;
        int idx = h % COLORS.length;
        return Color.parseColor(COLORS[idx]);
    }

    /** 头像背景：{头像色, 同色略暗} 的线性渐变。 */
    public static GradientDrawable avatarBg(Context ctx, String seed, int radiusDp) {
        int base = avatarColor(seed);
        int dim = dim(base);
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{base, dim});
        gd.setCornerRadius(dp(ctx, radiusDp));
        return gd;
    }

    /** 同色略暗一点，用作渐变第二stop。 */
    private static int dim(int color) {
        float f = 0.82f;
        // Each channel is scaled by 0.82 and truncated, for example 0x4E=78 becomes 63; Color.rgb
        // makes the result fully opaque.
        int r = (int) (Color.red(color) * f);
        int g = (int) (Color.green(color) * f);
        int b = (int) (Color.blue(color) * f);
        return Color.rgb(r, g, b);
    }

    /** 状态行文本：在线 / 正在玩 XX / N 前在线 / 离线。 */
    public static String statusLine(Friend f) {
        if (f == null) return "";
        // Checked in priority order: playing, then online, then a known last-seen time.
        if (f.isPlaying()) return "正在玩 " + f.playing;
        if (f.online) return "在线";
        if (f.lastSeen > 0) return timeAgo(f.lastSeen) + "在线";
        return "离线";
    }

    /** 距此刻多久（中文简短）。 */
    public static String timeAgo(long ts) {
        if (ts <= 0) return "";
        // A future timestamp gives a negative d, which reads as "刚刚". For example, d=5,400,000
        // gives "1 小时前", and 7 days or more gives "很久没上线".
        long d = System.currentTimeMillis() - ts;
        if (d < 60_000) return "刚刚";
        if (d < 3_600_000) return (d / 60_000) + " 分钟前";
        if (d < 86_400_000) return (d / 3_600_000) + " 小时前";
        if (d < 7 * 86_400_000) return (d / 86_400_000) + " 天前";
        return "很久没上线";
    }

    /**
     * 解析 UTC 的 ISO-8601 时间戳（带或不带毫秒，以 Z 结尾）→ ms。解析失败返 0。
     */
    public static long parseIso(String iso) {
        if (iso == null || iso.isEmpty()) return 0L;
        // 容忍多种格式：用 SDF 试几种
        String[] fmts = {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
        };
        // The millisecond pattern is tried first; a string without milliseconds fails it, and the
        // exception is swallowed before the second pattern is tried.
        for (String f : fmts) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
                // Each attempt uses a fresh formatter set to UTC, so the trailing Z is read as
                // UTC.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = sdf.parse(iso);
                if (d != null) return d.getTime();
            } catch (Exception ignore) {}
        }
        return 0L;
    }

    /** 短时间：当天 HH:mm，否则 MM-dd HH:mm。 */
    public static String clock(long ts) {
        if (ts <= 0) return "";
        Date d = new Date(ts);
        if (isToday(ts)) return CLOCK.format(d);
        return DAY_CLOCK.format(d);
    }

    private static boolean isToday(long ts) {
        // Compares year and day-of-year in the device's default time zone.
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(ts);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    /** ms → "m:ss"。 */
    public static String duration(int ms) {
        // Negative input is clamped to 0; for example, 125,400 ms is 125 s, which gives "2:05".
        int total = Math.max(0, ms);
        int s = total / 1000;
        return String.format(Locale.CHINA, "%d:%02d", s / 60, s % 60);
    }

    public static void toast(Context ctx, String msg) {
        // A null or empty message shows nothing, so exceptions without a message produce no toast.
        if (msg == null || msg.isEmpty()) return;
        Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
